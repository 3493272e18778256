/*
 * Tracks the furniture and other scene nodes of a layout scene and keeps their placement,
 * attachment state and bounds up to date. Selection-listener callbacks add and remove nodes: every
 * node goes into components, non-floating furniture into items, and a floating one into a single
 * floatingItem reference. Each added item is snapped onto the floor or wall, and its anchors are
 * re-evaluated to ATTACHED, MISMATCHED, DETACHED or INVALID. Position snapshots are pushed onto a
 * History and read back by reset, while findFreePosition searches outward in rings for a spot
 * whose bounds overlap no other item. dispose releases the owned subsystems and every node.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.common.observable.History;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;
import com.talrerel.osmose.visualization.gdxengine.core.EngineListener;
import com.talrerel.osmose.visualization.gdxengine.furniture.AnchorPoi;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.DimensionMeasure;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.Highlight;
import com.talrerel.osmose.visualization.gdxengine.furniture.ItemPicker;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.node.ParentNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.snap.FurnitureSnapper;
import com.talrerel.osmose.visualization.gdxengine.pose.PoseSolver;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneNavigator;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.BoundsNodeHolder;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;
import com.talrerel.osmose.visualization.gdxengine.util.error.PlacementException;
import com.talrerel.osmose.visualization.gdxengine.util.search.SearchState;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the selection listener of the scene: the two onActivate overloads, onRelease and
 * onMessage are the entry points through which nodes and layers join, leave or change, and each
 * keeps items, components, floatingItem and the anchor states consistent.
 */
public final class ModelScene implements Disposable, com.talrerel.osmose.visualization.gdxengine.layout.SelectionListener {
    private final EngineContext context;
    private static final Color TRANSPARENT_WHITE = new Color(1.0f,1.0f,1.0f,0.4f);
    private static final Color WARNING_RED = new Color(1.0f,0.2f,0.1f,1.0f);

    /**
     * These three subsystems are disposed and then set to null by dispose, so code running after
     * dispose must not assume they are non-null.
     */
    public OverlayTracker itemCache;
    public SelectionController history;
    public CompletionHandler pool;
    public final FurnitureSnapper tracker;

    public boolean dirty;

    /**
     * Set in the constructor to the selection controller's own set, so removals through either
     * this field or history.selection reach the same set unless one of them is reassigned.
     */
    public SelectionSet selection;
    /**
     * Read by updateAttachments: while true, an anchor is linked to its target and given a status,
     * but it is not repositioned onto the target's bounds.
     */
    public boolean moving;

    /**
     * Holds only non-floating furniture; the ItemPicker below is built over this same array
     * instance, and resetLoneItem, findFreePosition and the release logic count or scan it.
     */
    public final Array<Furniture2> items;
    /**
     * Every activated node, including the floating item and nodes that are not Furniture2; the
     * start, stop, visibility and bounds methods iterate this array rather than items.
     */
    final Array<SceneNode> components;

    /**
     * The one floating item, kept out of items; a later floating activation replaces it, and
     * releasing it clears the reference.
     */
    Furniture2 floatingItem;

    /**
     * Each pushed snapshot maps furniture id to position and rotation; reset restores items from
     * the snapshot in its value field.
     */
    public History<ModelSnapshot>snapshots;

    /**
     * recordPositions calls this without a null check, so it must be set before recordPositions or
     * resetLoneItem runs.
     */
    public SceneListener listener;

    /**
     * Must be set before a layer of an item with checkBounds is activated, since that path reads
     * its boundsByItem map and its shared search state.
     */
    ItemLayout placer;
    /**
     * Created lazily by updateCombinedBounds and covers only the world bounds of the selected
     * handles.
     */
    public BoundingBox2 combinedBounds;
    /**
     * Created on the first activation and released once the last non-floating item is released, so
     * it exists only while the scene is in use.
     */
    public DimensionMeasure constraints;

    public final ItemPicker lookup;
    /** Solves the poses of the items left standing on a removed one. */
    public final PoseSolver poseSolver = new PoseSolver();
    /** Root node of the scene's items (none: every item is a root). */
    public SceneNode root;

    /** The screen areas the labels are laid out in (shared with the layout controller). */
    public static final class Screen {
        public Rectangle screenRect, bounds, viewport;
    }

    public final Screen screen = new Screen();
    final com.talrerel.osmose.visualization.gdxengine.layout.Positioner positioner;

    /**
     * items is created before lookup so that the picker receives the same array that activations
     * and releases later modify.
     */
    public ModelScene(EngineContext context) {
        this.context = context;

        this.itemCache = new OverlayTracker();
        this.history = new SelectionController();
        this.selection = history.selection;
        this.pool = new CompletionHandler();
        this.tracker = new FurnitureSnapper();
        this.items = new Array<>();
        this.components = new Array<>();

        this.snapshots = new History<>();
        com.talrerel.osmose.visualization.gdxengine.layout.Positioner positioner = new com.talrerel.osmose.visualization.gdxengine.layout.Positioner();
        this.positioner = positioner;

        this.lookup = new ItemPicker(items);
    }

    /**
     * onPositionsChanged follows every recordPositions call; onItemReset follows it only when
     * resetLoneItem moves the single item back to the origin.
     */
    public interface SceneListener {
        void onPositionsChanged();

        void onItemReset();
    }

    /**
     * Stores the given map itself, so later changes to that map show up in the snapshot.
     */
    public static final class ModelSnapshot {
        public ModelSnapshot(Map<Long, Model3D.Placement> models) {
            this.models = models;
        }

        // placements keyed by furniture id
        public Map<Long, Model3D.Placement> models;
    }

    /**
     * Builds a map from furniture id to a placement made of the item's position and rotation; a
     * repeated id keeps only the last item's entry. An empty array pushes no snapshot, but the
     * listener is still notified.
     */
    public final void recordPositions(Array<Furniture2> trackedItems) {
        final Map<Long, Model3D.Placement> positions = new HashMap<>();
        if (trackedItems.size > 0) {
            for (final Furniture2 item : trackedItems) {
                positions.put(item.getFurnitureId(), new Model3D.Placement(item.position, item.rotation));
            }
            snapshots.push(new ModelSnapshot(positions));
        }
        listener.onPositionsChanged();
    }

    /**
     * Acts only when exactly one non-floating item exists and nothing floats: it moves that item
     * to the origin with an identity rotation, records the new position, then signals the reset
     * after the position-change notification.
     */
    public final void resetLoneItem() {
        if (items.size != 1 || hasFloatingItem()) return;
        final Furniture2 loneItem = items.first();
        loneItem.moveTo(Vector3.Zero, false);
        loneItem.rotateTo(new Quaternion(), false);
        recordPositions(items);
        listener.onItemReset();
    }

    /**
     * Starts and stops every component, floating and non-furniture nodes included.
     */
    public final void startAll() {
        for (final SceneNode sceneNode : components) {
            sceneNode.start();
        }
    }

    public final void stopAll() {
        for (final SceneNode sceneNode : components) {
            sceneNode.stop();
        }
    }

    /**
     * A null event resets the visibility of every node; otherwise Item nodes are asked to update
     * and all other nodes are reset. The result is true once any Item reports a change, and the
     * short-circuiting or means the Items after that one are not asked again, although non-Items
     * are still reset.
     */
    public final boolean updateVisibility(final Event event) {
        boolean result = false;
        for (final SceneNode sceneNode : components) {
            if (event == null || !(sceneNode instanceof Item)) {
                sceneNode.resetVisibility();
            }
            else {
                result = result || sceneNode.updateVisibility(event);
            }
        }
        return result;
    }

    /**
     * Return the instance of {@link Furniture2} in the scene from the given
     * id, or {@code null} if not found.
     */
    public final Furniture2 findItemById(final long id) {
        Furniture2 result;
        // When bit 0x40 of the launch flags is set, id -1 returns the first non-floating item, and
        // items.first() throws if items is empty. Otherwise items are searched first, then the
        // floating item.
        if ((EngineListener.LAUNCH_FLAGS & 0x40) == 64 && id == -1L) {
            result = items.first();
        }
        else {
            for (final Furniture2 item : items) if (item.getFurnitureId() == id) return item;
            result = null;
            if (floatingItem != null && floatingItem.getFurnitureId() == id) result = floatingItem;
        }
        return result;
    }

    /**
     * Returns a fresh array, so callers may modify it without touching items; the floating item,
     * if present, is appended last.
     */
    public final Array<Furniture2> getAllItems() {
        final Array<Furniture2> result = new Array<>();
        result.addAll(items);
        if (hasFloatingItem()) result.add(floatingItem);
        return result;
    }

    /**
     * Includes floating nodes; getBoundingBox and getNonFloatingBounds below skip them.
     */
    public final BoundingBox2 computeBounds() {
        BoundingBox2 result = new BoundingBox2();
        result.reset();
        for (final SceneNode sceneNode : components) {
            result.extend(sceneNode.getWorldBounds());
        }
        return result;
    }

    public final BoundingBox getBoundingBox() {
        BoundingBox boundingBox = new BoundingBox();
        // inf() leaves the box empty, so with no non-floating components the result stays an
        // inverted infinite box rather than a box at the origin.
        boundingBox.inf();
        for (final SceneNode sceneNode : components) {
            if (!sceneNode.floating) {
                boundingBox.ext(sceneNode.getWorldBounds().toBoundingBox());
            }
        }
        return boundingBox;
    }

    /**
     * @return The complete bounds, minus the floating nodes.
     */
    public final BoundingBox2 getNonFloatingBounds() {
        BoundingBox2 nonFloatingBounds = new BoundingBox2();
        nonFloatingBounds.reset();
        for (final SceneNode sceneNode : components) {
            if (!sceneNode.floating) {
                nonFloatingBounds.extend(sceneNode.getWorldBounds());
            }
        }
        return nonFloatingBounds;
    }

    @Override
    public final void onActivate(SceneNode scNode) {
        // The constraints are created before the null check, so even a null activation leaves them
        // in place.
        if (constraints == null) {
            createConstraints();
        }
        if (scNode == null) {
            return;
        }
        // The node joins components before the cast, so a node that is not Furniture2 stays
        // tracked there while the furniture-specific steps are skipped through the caught
        // ClassCastException.
        components.add(scNode);
        try {
            Furniture2 plItem = (Furniture2) scNode;
            // Snapping runs before the floating check, so floating and non-floating items alike
            // rest on their floor or wall before being sorted into floatingItem or items.
            snapToSurface(plItem);
            if (plItem.floating) {
                floatingItem = plItem;
            }
            else {
                items.add(plItem);
            }
            plItem.applyOrientation(plItem.orientation);
            ItemPicker picker = lookup;
            // When picker flag 0x10 is set and a highlight map exists, any old highlight of the
            // item is removed before a new one is built from its current world bounds, so each
            // item has at most one entry.
            if ((picker.flags & 0x10) == 16 && picker.highlights != null) {
                if (picker.highlights.containsKey(plItem)) {
                    picker.removeHighlight(plItem);
                }
                picker.highlights.put(plItem, new Highlight(plItem.getWorldBounds(), ItemPicker.highlightColor));
            }
            if (!EngineListener.debugOverlay) {
                // An anchor is marked INVALID when neither it nor its slot definition carries
                // tags, or when it has tags and the definition's required tags do not match them
                // within the anchor's allowed bounds. For example, an anchor tagged with a value
                // the required tags reject is marked INVALID.
                for (final BasepointRepresentation connection : plItem.getBackLayer()) {
                    boolean cond1 = connection.getAnchor().anchorTags.isEmpty() && connection.definition.tags.isEmpty();
                    boolean cond2 = connection.definition.requiredTags != null;
                    boolean cond3 = !cond2 && connection.definition.tags.isEmpty() && connection.getAnchor().anchorTags.isEmpty();
                    boolean cond4 = !connection.getAnchor().anchorTags.isEmpty() && cond2 && !ArrayUtils.matches(connection.definition.requiredTags, connection.getAnchor().anchorTags, connection.getAnchor().allowedBounds);
                    if (cond1 || cond3 || cond4) {
                        connection.getAnchor().status = AnchorPoi.AttachmentStatus.INVALID;
                    }
                }
            }
        }
        catch (ClassCastException ignored) {
        }
    }

    /**
     * Remove a {@link SceneNode} previously
     * added through {@link ModelScene#onNodeAdded} from
     * this scene.
     */
    @Override
    public final void onRelease(SceneNode sceneNode) {
        components.removeValue(sceneNode, true);
        try {
            Furniture2 item = (Furniture2) sceneNode;
            // With more than two non-floating items, a selected item is removed through the
            // controller and the view host is refreshed. For example, with three items the refresh
            // runs, while with two the item is only dropped from the set.
            if (selection.contains(item) && items.size > 2) {
                SelectionController controller = history;
                controller.selection.remove(item);
                controller.viewHost.refresh();
            }
            else {
                selection.remove(item);
            }
            if (item != null) {
                lookup.removeHighlight(item);
                items.removeValue(item, true);
                if (floatingItem == item) {
                    floatingItem = null;
                }
            }
        } catch (ClassCastException ignored) { }
        // The node is released whether or not it was furniture, and the constraints go once items
        // is empty; because a floating item never sits in items, releasing only that item does not
        // clear them.
        sceneNode.release();
        if (items.size == 0) {
            clearConstraints();
        }
    }

    @Override
    public final void onActivate(LayeredRepresentation layer) {
        // The root item is refreshed when physics is on, then snapped and its anchors updated with
        // this layer as the attached target, identified by its name and its owner's furniture id.
        if (SceneEngine.getRenderFlags() != PhysicsMode.NONE) {
            ParentNode.rootOf(layer).refresh();
        }
        snapToSurface((Furniture2) ParentNode.rootOf(layer));
        updateAttachments((Furniture2) ParentNode.rootOf(layer), layer.name, ((Furniture2) layer.owner).getFurnitureId(), layer);
        ParentNode.rootOf(layer).applyOrientation(((Furniture2) ParentNode.rootOf(layer)).orientation);
        Furniture2 item = (Furniture2) ParentNode.rootOf(layer);
        if (item.checkBounds) {
            final Array<BasepointRepresentation> backLayer = item.getBackLayer();
            // With checkBounds set, every back-layer anchor is first marked attached; only
            // DETACHED anchors are then tested against the item's bounds tree, and they lose that
            // flag if the test fails.
            for (final BasepointRepresentation basePoi : backLayer) {
                basePoi.getAnchor().attached = true;
                if (basePoi.getAnchor().status == AnchorPoi.AttachmentStatus.DETACHED) {
                    boolean valid = true;
                    // The anchor's base point is taken into the item's local space through the
                    // inverse world transform, so it can be compared against the item's bounds
                    // tree.
                    Vector3 correction = basePoi.getBasePoint().mul(item.getWorldTransform().inv());
                    ParentNode owner = basePoi.owner;
                    BoundsNodeHolder holder = placer.boundsByItem.get(item);
                    if (holder != null) {
                        SearchState search = placer.search;
                        int mode = SearchState.Mode.POINT;
                        // The shared search state is cleared before each point query, so nodes
                        // found for an earlier anchor do not stay in the open list and affect this
                        // one.
                        search.open.clear();
                        search.lastHit = null;
                        search.visited.clear();
                        search.point = null;
                        search.mode = mode;
                        placer.search.point = correction;
                        holder.root.expand(placer.search);
                        // every node found around the anchor must either accept any owner or this one
                        for (BoundsNodeHolder.Node child : placer.search.open) {
                            if (!child.links.isEmpty() && !child.links.containsKey(owner)) {
                                valid = false;
                                break;
                            }
                        }
                    }
                    if (!valid) {
                        basePoi.getAnchor().attached = false;
                    }
                }
            }
        }
        SceneGroup attachedItem = (SceneGroup) ParentNode.rootOf(layer);
        // A selected item gets its highlight rebuilt from its current local bounds, because the
        // layer change may have altered its size; the old highlight is removed and released first.
        if (attachedItem.isSelected()) {
            if (attachedItem.highlight != null) {
                attachedItem.remove(attachedItem.highlight);
                attachedItem.highlight.release();
                attachedItem.highlight = null;
            }
            attachedItem.highlight = new Highlight(attachedItem.getLocalBounds(), SelectionSet.highlightColor);
            attachedItem.add(attachedItem.highlight);
            attachedItem.highlight.show();
        }
        // Runs last so the combined bounds reflect the snapped and re-oriented item.
        updateCombinedBounds();
    }

    /**
     * Sets the position to the bottom centre (floor) or back centre (wall) of the local bounds;
     * position is added and then subtracted, so the result does not depend on the old position.
     * For example, local bounds centred at (10, 50, 0) with height 100 give the floor position
     * (10, 0, 0). Other orientations leave the position unchanged.
     */
    private static void snapToSurface(Furniture2 item) {
        BoundingBox2 boundingBox = item.getLocalBounds();
        Vector3 center = boundingBox.getCenter(new Vector3()).add(item.position);
        switch (item.orientation) {
            case floor:
            case floor_and_wall:
                item.setPosition(Vector3.Y.cpy().scl(-boundingBox.dimensions.y / 2.0f).add(center).sub(item.position));
                break;
            case wall:
                item.setPosition(Vector3.Z.cpy().scl(-boundingBox.dimensions.z / 2.0f).add(center).sub(item.position));
        }
    }

    /**
     * Passes no attached layer, so updateAttachments skips the attach step and runs only the
     * required-tags INVALID check on each anchor.
     */
    @Override
    public final void onMessage(SceneNode scNode,
                             String addedTag,
                             long addedId) {
        if (SceneEngine.getRenderFlags() != PhysicsMode.NONE) {
            ParentNode.rootOf(scNode).refresh();
        }
        snapToSurface((Furniture2) scNode);
        updateAttachments((Furniture2) scNode, addedTag, addedId, null);
    }

    private void updateAttachments(Furniture2 item,
                                   String addedTag,
                                   long addedId,
                                   LayeredRepresentation attached) {
        final Array<BasepointRepresentation> backLayer = item.getBackLayer();
        // For each back-layer anchor that carries addedTag and whose owner has addedId, the
        // attached layer is linked to it; the required-tags check after that runs for every anchor
        // and may override the status set here.
        for (final BasepointRepresentation basePoi : backLayer) {
            if (attached != null &&
                basePoi.getAnchor().anchorTags.contains(addedTag) &&
                basePoi.owner != null &&
                ((Furniture2) basePoi.owner).getFurnitureId() == addedId) {
                AnchorPoi anchor = basePoi.getAnchor();
                final boolean loading = moving;
                if (attached == null) {
                    anchor.attachedTo = null;
                    anchor.move(anchor.defaultPosition, false);
                    anchor.status = AnchorPoi.AttachmentStatus.DETACHED;
                }
                else if (!loading) {
                    BoundingBox2 attachedBB = attached.computeBounds(attached.position, attached.rotation);
                    if (attachedBB.isValid()) {
                        final Vector3 newLocation = new Vector3();
                        attachedBB.getCenter(newLocation);
                        newLocation.add(attachedBB.depthAxis.cpy().scl(
                            attachedBB.dimensions.z / 2.0f));
                        anchor.move(newLocation,false);
                        Vector3 ownLocation = anchor.getBasePoint();
                        final Vector3 otherLocation = new Vector3();
                        // If another anchor with weight above 0.001, or one owned by the target,
                        // lies within a tenth of the box's width in x and a tenth of its height in
                        // y, the anchor shifts by a tenth of the width along the width axis. For
                        // example, a box 600 wide and 400 high uses limits of 60 and 40 and shifts
                        // by 60, once at most.
                        for (int index = 0; index < backLayer.size; index++) {
                            otherLocation.set(backLayer.get(index).getBasePoint());
                            if (backLayer.get(index) != anchor &&
                                (backLayer.get(index).weight > 0.001f || backLayer.get(index).owner == attached) &&
                                Math.abs(ownLocation.x - otherLocation.x) < attachedBB.dimensions.x / 10.0f &&
                                Math.abs(ownLocation.y - otherLocation.y) < attachedBB.dimensions.y / 10.0f) {
                                anchor.move(attachedBB.widthAxis.cpy().scl(attachedBB.dimensions.x / 10.0f), true);
                                break;
                            }
                        }
                        anchor.attachedTo = attached;
                        // The anchor counts as ATTACHED when it has no required tags, no tags of
                        // its own, empty required tags, or tags that match within its allowed
                        // bounds; any other case is MISMATCHED.
                        if (anchor.definition.requiredTags == null || anchor.anchorTags.isEmpty() || anchor.definition.requiredTags.isEmpty() ||
                            ArrayUtils.matches(anchor.definition.requiredTags, anchor.anchorTags, anchor.allowedBounds)) {
                            anchor.status = AnchorPoi.AttachmentStatus.ATTACHED;
                        }
                        else {
                            anchor.status = AnchorPoi.AttachmentStatus.MISMATCHED;
                        }
                    }
                    else {
                        anchor.attachedTo = null;
                        anchor.move(anchor.defaultPosition, false);
                        anchor.status = AnchorPoi.AttachmentStatus.DETACHED;
                    }
                }
                else if (attached.getLocalBounds().isValid()) {
                    anchor.attachedTo = attached;
                    if (anchor.definition.requiredTags == null || anchor.anchorTags.isEmpty() ||
                        ArrayUtils.matches(anchor.definition.requiredTags, anchor.anchorTags, anchor.allowedBounds)) {
                        anchor.status = AnchorPoi.AttachmentStatus.ATTACHED;
                    }
                    else {
                        anchor.status = AnchorPoi.AttachmentStatus.MISMATCHED;
                    }
                }
                else {
                    anchor.attachedTo = null;
                }
            }
            if (basePoi.definition.requiredTags != null) {
                // INVALID when neither the anchor nor the slot carries tags, or when the anchor's
                // tags fail the required-tags match and the anchor is either unattached or
                // attached to a target with no tags.
                if (basePoi.getAnchor().anchorTags.isEmpty() && basePoi.definition.tags.isEmpty() ||
                    (
                        // tag on the anchor
                        !basePoi.getAnchor().anchorTags.isEmpty() &&
                            // the anchor tag does not match the slot tag
                            !ArrayUtils.matches(basePoi.definition.requiredTags,
                                                basePoi.getAnchor().anchorTags,
                                                basePoi.getAnchor().allowedBounds) &&
                            // not attached, or the target has no tags
                            (basePoi.getAnchor().attachedTo == null ||
                                basePoi.getAnchor().attachedTo.tags.isEmpty()))) {
                    basePoi.getAnchor().status = AnchorPoi.AttachmentStatus.INVALID;
                }
            }
        }
    }

    /**
     * True only when constraints exist and either their item has tags or they have a target
     * together with a non-empty label.
     */
    final boolean isConstrained() {
        boolean result = true;
        if (constraints == null ||
          !(constraints.item != null && !ArrayUtils.isEmpty(constraints.item.getTags()) ||
              constraints.target != null && !ArrayUtils.isEmpty(constraints.label)))
            result = false;
        return result;
    }

    /**
     * Finds where to place item so its bounds overlap no other non-floating item. It first tests a
     * start point; if that collides, it tests candidates on rings of growing radius and returns
     * the first free one, shifted by the item's base point. A free start point is returned as
     * computed. When no ring fits, it throws PlacementException.
     */
    public final Vector3 findFreePosition(Furniture2 item, boolean useFloatingItem) throws PlacementException {
        Vector3 deltaPosition = new Vector3();
        Vector3 initialPos = new Vector3();
        BoundingBox2 placementRange = null;
        // Without a floating item, the search reaches as far as this default distance; with one,
        // the floating item's bounds set both the distance and the region every candidate must fit
        // inside.
        float placementDist = 50000.0f;
        // A floating item must exist when this flag is true, since its local bounds are read
        // straight away.
        if (useFloatingItem){
            placementRange = floatingItem.getLocalBounds();
            switch (item.orientation) {
                case floor:
                    placementRange.getCenter(deltaPosition).y = 0.0f;
                    placementDist = Math.max(placementRange.dimensions.x, placementRange.dimensions.z);
                    break;
                case floor_and_wall:
                    placementRange.getCenter(deltaPosition);
                    Vector3 wallAnchor = new Vector3();
                    // The ray runs from the range centre toward -Z; a hit on the floating item
                    // becomes the start point, and a miss puts the start on the z = 0 plane.
                    if (floatingItem.intersect(new Ray(deltaPosition, Vector3.Z.cpy().scl(-1)), wallAnchor) >= 0){
                        deltaPosition.set(wallAnchor);
                    }
                    else {
                        deltaPosition.z = 0.0f;
                    }
                    deltaPosition.y = 0.0f;
                    placementDist = placementRange.dimensions.x;
                    break;
                case wall:
                    if (item.standsOnFloor) {
                        placementRange.getCenter(deltaPosition).z = 0;
                        deltaPosition.y = item.getLocalBounds().dimensions.y / 2.0f;
                        placementDist = placementRange.dimensions.x;
                    }
                    else {
                        placementRange.getCenter(deltaPosition);
                        wallAnchor = new Vector3();
                        if (floatingItem.intersect(new Ray(deltaPosition, Vector3.Z.cpy().scl(-1)), wallAnchor) >= 0) {
                            deltaPosition.set(wallAnchor);
                        } else {
                            deltaPosition.z = 0.0f;
                        }
                        placementDist = Math.max(placementRange.dimensions.x, placementRange.dimensions.y);
                        break;
                    }
            }
        }
        // low becomes the bottom point (floor), the bottom-back corner (floor_and_wall) or the
        // back point (wall) of the item bounds; a negative coordinate pushes the start point out
        // by that deficit. For example, a centre y of 20 and a height of 100 give low.y = -30, so
        // the start rises by 30.
        BoundingBox2 itemLb = item.getItemBounds();
        Vector3 low = new Vector3();
        itemLb.getCenter(low);
        Vector3 correction = new Vector3();
        switch (item.orientation) {
            case floor:
                low.add(Vector3.Y.cpy().scl(-itemLb.dimensions.y / 2.0f));
                if (low.y < 0.0f) {
                    correction.set(0.0f, -low.y, 0.0f);
                    deltaPosition.add(correction);
                }
                break;
            case floor_and_wall:
                low.add(Vector3.Y.cpy().scl(-itemLb.dimensions.y / 2.0f));
                low.add(Vector3.Z.cpy().scl(-itemLb.dimensions.z / 2.0f));
                if (low.y < 0.0f) {
                    correction.set(0.0f, -low.y, 0.0f);
                    deltaPosition.add(correction);
                }
                if (low.z < 0.0f) {
                    correction.set(0.0f, 0.0f, -low.z);
                    deltaPosition.add(correction);
                }
                break;
            case wall:
                low.add(Vector3.Z.cpy().scl(-itemLb.dimensions.z / 2.0f));
                if (low.z < 0.0f) {
                    correction.set(0.0f, 0.0f, -low.z);
                    deltaPosition.add(correction);
                }
                break;
        }

        // correction keeps only the bounds-centre axes along which the item may move: x and z on
        // the floor, x alone for floor_and_wall or a wall item standing on the floor, and x and y
        // for a hanging wall item.
        itemLb.getCenter(correction);
        switch (item.orientation) {
            case floor:
                correction.y = 0.0f;
                break;
            case floor_and_wall:
                correction.scl(1.0f, 0.0f, 0.0f);
                break;
            case wall:
                correction.z = 0.0f;
                if (item.standsOnFloor) {
                    correction.y = 0.0f;
                }
                break;
        }

        // Added to a successful ring candidate so the returned point is expressed in base-point
        // terms rather than bounds-centre terms.
        Vector3 constRef = item.getBasePoint().cpy();
        constRef.sub(correction);
        int max;
        int count;
        double apex = 2.0 * Math.PI;
        // The ring step is the smaller footprint side or the width, plus 1; the 1000 default stays
        // only when the orientation matches no case.
        float scale = 1000.0f;
        switch (item.orientation) {
            case floor:
                scale = Math.min(itemLb.dimensions.x, itemLb.dimensions.z);
                break;
            case floor_and_wall:
                scale = itemLb.dimensions.x;
                break;
            case wall:
                if (item.standsOnFloor) {
                    scale = itemLb.dimensions.x;
                } else {
                    scale = Math.min(itemLb.dimensions.x, itemLb.dimensions.y);
                }
        }

        scale += 1;
        Array<BoundingBox2> boxes = new Array<>(items.size);
        Matrix4 tMat = new Matrix4();

        for (Furniture2 i : items) {
            if (i != item && !i.floating) {
                boxes.add(i.getItemBounds());
            }
        }

        Vector3 center = initialPos;
        boolean indexOut = true;
        center.set(deltaPosition);
        // itemLb is moved to the start point once here; ring candidates are later applied as
        // offsets from that point and undone with the inverse translation.
        tMat.setToTranslation(deltaPosition.cpy().sub(correction));
        itemLb.transform(tMat);
        if (boxes.size > 0) {
            for (BoundingBox2 bb : boxes) {
                indexOut = bb.intersects(itemLb);
                if (indexOut) break;
            }
        } else {
            indexOut = false;
        }

        // Line searches (floor_and_wall, or a wall item on the floor) allow placementDist / scale
        // rings, and circular searches allow half that. For example, the default 50000 with a step
        // of 501 gives 49 circular rings; a result of 0 throws at once.
        if (indexOut) {
            // we're intersecting
            if (item.orientation == Model3D.Orientation.floor_and_wall || item.standsOnFloor) {
                max = (int) ((placementDist) / scale);
                count = 0;
            } else {
                max = (int) (placementDist / (2 * scale));
                count = 0;
            }

            while (indexOut && count < max) {
                count++;
                // Ring n holds 8n candidates evenly spaced over a full turn: 8 at 45 degrees on
                // the first ring, 16 at 22.5 degrees on the second.
                double sector = 8 * count;
                double alpha = apex / sector;
                boolean ok = true;
                Vector3 firstPlacement = new Vector3();
                for (int i = 0; ok && i < sector; i++) {
                    double alphaN = i * alpha;
                    switch (item.orientation) {
                        case floor:
                            // try the next item (sort of spiral fit)
                            firstPlacement.set(count * scale * (float) Math.cos(alphaN), 0.0f,
                                    (float) Math.sin(alphaN) * (count * scale)).add(center);
                            break;
                        case floor_and_wall:
                            // Line searches try only +x and then -x at the ring's distance;
                            // clearing ok ends the ring after those two.
                            if (i > 1) {
                                ok = false;
                            } else {
                                firstPlacement.set(i == 1 ? -count * scale : count * scale, 0.0f, 0.0f).add(center);
                            }
                            break;
                        case wall:
                            if (item.standsOnFloor) {
                                if (i > 1) {
                                    ok = false;
                                } else {
                                    firstPlacement.set(i == 1 ? -count * scale : count * scale, 0.0f, 0.0f).add(center);
                                }
                            } else {
                                firstPlacement.set(count * scale * (float) Math.cos(alphaN),
                                        count * scale * (float) Math.sin(alphaN), 0.0f).add(center);
                                float bby = itemLb.dimensions.y * 0.5f;
                                // Without a floating item, a hanging wall candidate is kept at
                                // least 1200 above the floor plus half its height. For example, a
                                // height of 400 gives 200, so a candidate at y = 800 is raised to
                                // 1400.
                                if (!useFloatingItem && firstPlacement.y - (1200.0f + bby) < 0.0f) {
                                    firstPlacement.y = bby + 1200.0f;
                                }
                            }
                            break;
                    }
                    if (ok) {
                        Matrix4 ref = new Matrix4().setToTranslation(firstPlacement.cpy().sub(center));
                        itemLb.transform(ref);
                        for (BoundingBox2 boundingBox : boxes) {
                            indexOut = boundingBox.intersects(itemLb);
                            if (indexOut) break;
                        }
                        // A candidate that overlaps nothing is still rejected if the floating
                        // item's range does not contain it.
                        if (!indexOut && placementRange != null && !placementRange.contains(itemLb)) {
                            indexOut = true;
                        }
                        if (!indexOut) {
                            deltaPosition.set(firstPlacement.add(constRef));
                            return deltaPosition;
                        }
                        // Undoes this candidate's translation so the next one is again measured
                        // from the start point.
                        itemLb.transform(ref.inv());
                    }
                }
            }
            throw new PlacementException(item);
        }
        return deltaPosition;
    }

    @Override
    public final void dispose() {
        // Disposes the three subsystems, then releases each non-floating item and then each
        // component before clearing both arrays and dropping the snapshot history.
        if (history != null) {
            history.dispose();
        }
        if (itemCache != null) {
            itemCache.dispose();
        }
        if (pool != null) {
            pool.dispose();
        }
        history = null;
        itemCache = null;
        pool = null;
        for (Furniture2 item : items) {
            item.release();
        }
        items.clear();
        for (SceneNode sceneNode : components) {
            sceneNode.release();
        }
        components.clear();
        if (snapshots != null) snapshots.clear();
        snapshots = null;
    }

    /** Debug display of the scene (launch flag 0x20). */
    public boolean debugMode;
    public final SceneNavigator navigator = new SceneNavigator();
    public SceneNavigator.State navigationState;

    /**
     * Called by onActivate when no constraints exist; each call builds a new measure from the
     * engine context.
     */
    final void createConstraints () {
        constraints = new DimensionMeasure(context);
    }

    /** The item of the given furniture id, or null. */
    public final Furniture2 getFurniture(final long id) {
        return findItemById(id);
    }

    /** Brings every item's transform and the combined bounds up to date. */
    public final void refresh() {
        for (final Furniture2 item : items) {
            item.updateTransform();
        }
        // Runs after the transforms so the selection bounds are built from updated world bounds.
        updateCombinedBounds();
    }

    /** Puts every item back at its last recorded position and clears the selection. */
    public final void reset() {
        // Items without an entry in the latest snapshot keep their current pose, and the floating
        // item is not restored because only items is scanned.
        if (snapshots != null && snapshots.value != null) {
            for (final Furniture2 item : items) {
                final Model3D.Placement placement = snapshots.value.models.get(item.getFurnitureId());
                if (placement != null) {
                    item.moveTo(placement.position, false);
                    item.rotateTo(placement.rotation, false);
                }
            }
        }
        // The selection is cleared before refresh, so the combined bounds it rebuilds end up
        // empty.
        selection.clear();
        refresh();
    }

    public final boolean hasFloatingItem() {
        return floatingItem != null;
    }

    /**
     * Calling this with no constraints is harmless; the next activation creates new ones.
     */
    public final void clearConstraints() {
        if (constraints != null) {
            constraints.release();
        }
        constraints = null;
    }

    /**
     * Reset and then extended with the world bounds of each selected handle, so an empty selection
     * leaves the box in its reset state.
     */
    public final void updateCombinedBounds() {
        if (combinedBounds == null) {
            combinedBounds = new BoundingBox2();
        }
        combinedBounds.reset();
        for (Furniture2 item : selection.handles) {
            combinedBounds.extend(item.getWorldBounds());
        }
    }

    /**
     * Averages the positions of the selected furnitures.
     *
     * @param storage The position vector to place the result in.
     */
    public final Vector3 averagePosition(final Vector3 storage) {
        if (!storage.isZero()) {
            storage.set(0.0f, 0.0f, 0.0f);
        }
        for (int index = 0; index < selection.handles.size; index++) {
            storage.add(selection.handles.get(index).getPosition());
        }
        storage.scl(1.0f / selection.handles.size);
        return storage;
    }

}
