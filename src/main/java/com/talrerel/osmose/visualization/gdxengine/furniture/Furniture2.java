package com.talrerel.osmose.visualization.gdxengine.furniture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.core.model.poi.PoiAnchor;
import com.talrerel.core.model.poi.PoiConfig;
import com.talrerel.core.model.poi.PoiInfo;
import com.talrerel.core.model.furniture.Compatibility;
import com.talrerel.core.model.furniture.FurnitureConfig;
import com.talrerel.core.model.furniture.Slot;
import com.talrerel.core.model.placement.Placement;
import com.talrerel.modelkit.loading.furniture.FurnitureSource;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ItemComponent;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.ItemLayout;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.OccupancyMap;
import com.talrerel.osmose.visualization.gdxengine.util.RenderContext2;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.util.visitors.AccessoryLookup;
import com.talrerel.osmose.visualization.gdxengine.util.visitors.LayerCollector;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Furniture node holding its item, its accessories and its points of interest.
 */
public class Furniture2 extends SceneGroup {
    public Model3D.Orientation orientation;
    protected final Vector3 offset = new Vector3();
    final Vector3 localOffset = new Vector3(), relativeOffset = new Vector3();
    /**
     * Accessories of this furniture. Each location of this array corresponds to a {@link Slot}
     * of the furniture, referenced in the {@link FurnitureConfig} of this furniture. If the config
     * has no slot list, it is null.
     */
    private Array<SceneNode> accessories;
    public int number;
    public FurnitureConfig config;
    public PoiConfig poiConfig;
    public boolean frontLayerVisible;
    public boolean backLayerVisible;
    /**
     * Bounds an accessory placed on this furniture must stay within, or null for no limit.
     */
    public BoundingBox allowedBounds;
    /**
     * Whether placement checks apply to this furniture (see {@link #isInteractive()}).
     */
    public boolean checkBounds;
    public boolean selected;
    public boolean placed;
    public final Vector3 position2 = new Vector3();
    public ArrayList<String> tags = new ArrayList<>();
    public final ArrayList<String> extraTags = new ArrayList<>();
    protected Item item;

    protected long furnitureId;

    /**
     * Creates a furniture for the given item and id.
     *
     * @param item        Item of this furniture, or null for an empty furniture.
     * @param furnitureId ID of this furniture model.
     */
    public Furniture2(final Item item, final long furnitureId) {
        if (item != null) {
            this.item = item;
            add(item);
        }
        setName("furniture_" + (item == null ? "no_name" : item.name));
        this.furnitureId = furnitureId;
        orientation = Model3D.Orientation.floor;
    }

    private Furniture2(final FurnitureModel model, final long furnitureId) {
        // FurnitureModel is passed as the item, so the node name comes from the model's name.
        this((Item) model, furnitureId);
    }

    public Furniture2(final String furnitureId, final long insertionId) {
        this(new FurnitureModel(furnitureId), insertionId);
    }

    public Furniture2(final FurnitureSource source, final long insertionId) {
        this(new FurnitureModel(source), insertionId);
    }

    /**
     * Apply a placement to a scene node.
     *
     * @param placement   New placement to apply to the node.
     * @param sceneNode   node onto which apply placement
     * @param positionZup Whether the placement is given in Z-up and must be converted to Y-up.
     */
    private static void applyPlacement(final Placement placement, final SceneNode sceneNode, final boolean positionZup) {
        // Apply inverse rot to conv Z-up to Y-up.
        if (positionZup) {
            // Z-up to Y-up conversion. The position is turned -90° about X, which maps (x, y, z)
            // to (x, z, -y). For example, (1, 2, 3) becomes (1, 3, -2), so the Z-up height ends up
            // on Y. The rotation is turned into the Y-up frame the same way (q·R·q⁻¹), so a slot
            // without rotation leaves the part upright.
            final Quaternion invRot = new Quaternion(Vector3.X, -90);
            sceneNode.applyRotation(invRot.cpy().mul(placement.rotation).mul(invRot.cpy().conjugate()), true);
            sceneNode.applyTranslation(invRot.transform(placement.position.cpy()), true);
        } else {
            sceneNode.applyRotation(placement.rotation.cpy(), true);
            sceneNode.applyTranslation(placement.position.cpy(), true);
        }

        // Keep a copy of the current transform on the owning anchor POI.
        if (sceneNode.getOwner() != null && sceneNode.getOwner().getAnchorPoi() != null) {
            final AnchorPoi anchorPoi = sceneNode.getOwner().getAnchorPoi();
            // The anchor POI keeps its own copy of the transform at the time of this placement.
            // Later changes to transform do not alter savedTransform.
            anchorPoi.savedTransform = anchorPoi.transform.cpy();
        }
    }

    public final void setOrientation2(final Model3D.Orientation orientation) {
        this.orientation = orientation;
        if (this.orientation == Model3D.Orientation.wall) {
            // Each call with wall turns the proxy by another 90° about X. Other orientations leave
            // the proxy as it is.
            proxy.rotate(Vector3.X.cpy(), 90f, false);
        }
    }

    /**
     * Description of the id of this object.
     *
     * @return This sceneModel ID
     */
    public final long getFurnitureId() {
        return furnitureId;
    }

    /**
     * Config of this furniture.
     *
     * @param config FurnitureConfig template to get placeable position and options from.
     */
    public final void setConfig(final FurnitureConfig config) {
        this.config = config;
        // One entry per slot, all null at first, so set(index) and get(index) line up with
        // config.slots. A config without slots leaves accessories unchanged.
        if (this.config.slots != null) {
            accessories = new Array<>(config.slots.size);
            for (int i = 0; i < this.config.slots.size; i++) {
                accessories.add(null);
            }
        }
    }

    /**
     * Get the item of this furniture.
     * @return Item of this furniture.
     */
    public final Item getItem() {
        return item;
    }

    public final void setAccessoriesVisible(final boolean visible, final long furnitureId, boolean recursivity) {
        for (Item item : getAccessoryItems(furnitureId, recursivity)) {
            if (item instanceof Adjustable) {
                ((Adjustable) item).setVisible(visible);
            }
        }
    }

    public final void setAccessoriesHighlighted(final boolean highlighted, final long furnitureId, final boolean recursivity) {
        for (Item item : getAccessoryItems(furnitureId, recursivity)) {
            if (item instanceof Adjustable) {
                ((Adjustable) item).setHighlighted(highlighted);
            }
        }
    }

    public void applyToAccessories(final Event event, final long furnitureId, final boolean recursivity) {
        for (Item item : getAccessoryItems(furnitureId, recursivity)) {
            if (item instanceof ItemComponent) {
                item.onEvent(event);
            }
        }
    }

    /**
     * Get a collection of all the items below this group.
     *
     * @param items items to update
     */
    public final void collectItems(Array<Item> items) {
        // Only nodes whose class is exactly Furniture2 or LayeredRepresentation are descended
        // into. Other subclasses are skipped.
        for (SceneNode sceneNode : children) {
            if (sceneNode instanceof ItemComponent) {
                items.add((Item) sceneNode);
            } else if (sceneNode.getClass() == Furniture2.class || sceneNode.getClass() == LayeredRepresentation.class) {
                ((Furniture2) sceneNode).collectItems(items);
            }
        }
    }

    @Override
    public void dispose() {
        // After dispose, getItem returns null, and methods that read item no longer have it.
        item = null;
        super.dispose();
    }

    /**
     * Get a collection of all the items below this group.
     *
     * @param furnitureId furnitureId where to search accessories on
     * @param recurse     recurse through the accessories of accessories
     * @return Items collection of all the items below this group.
     */
    private Array<Item> getAccessoryItems(final long furnitureId, boolean recurse) {
        final Array<Item> items = new Array<>();
        collectAccessoryItems(items, furnitureId, recurse);
        return items;
    }

    /**
     * Recursive action to get all the items including inside recursive accessory
     *
     * @param items   items to update
     * @param recurse recurse through the accessories of accessories
     */
    protected final void collectAccessoryItems(Array<Item> items, final long furnitureId, boolean recurse) {
        Furniture2 parent = getParentFurniture();
        // If no parent and furniture id equal -1 or the parent is the furniture having this id
        if ((parent == null && furnitureId == -1L) || (parent != null && parent.furnitureId == furnitureId)) {
            for (SceneNode sceneNode : this.children) {
                if (sceneNode instanceof Item) {
                    items.add((Item) sceneNode);
                }
            }
            if (recurse)
                for (SceneNode sceneNode : this.children) {
                    if (sceneNode.isAccessory()) {
                        ((LayeredRepresentation) sceneNode).collectAccessoryItems(items, ((LayeredRepresentation) sceneNode).furnitureId, true);
                    }
                }
        } else {
            // Just loop on accessories
            for (SceneNode sceneNode : this.children) {
                if (sceneNode.isAccessory()) {
                    ((LayeredRepresentation) sceneNode).collectAccessoryItems(items, furnitureId, recurse);
                }
            }
        }
    }

    /**
     * Add the accessory to a slot of this furniture (if available) or to the accessory parent named by its anchor type.
     *
     * @param accessoryLookup  accessory to add
     * @param sceneEngine      current scene rendering engine
     * @param oriented         Whether slot placements are converted from Z-up
     * @param removedChildren  map filled with detached accessories and their former parent
     * @param didswitchoverlay Whether the slot placement is applied to the accessory
     * @return True if the accessory was added.
     * @throws AccessoryException Accessory not compatible with the location.
     */
    public final boolean addAccessory(LayeredRepresentation accessoryLookup, final SceneEngine sceneEngine, boolean oriented, Map<LayeredRepresentation, Furniture2> removedChildren, boolean didswitchoverlay) throws AccessoryException {
        // No slot list means this furniture accepts no accessories. Null input and a missing slot
        // list both return false without disposing anything.
        if (accessoryLookup == null) {
            return false;
        } else if (accessories == null) {
            return false;
        }
        // The 1st level accessory must specify an anchor
        String accessoryAnchorType = accessoryLookup.anchorType;
        long accessoryFurnitureId = accessoryLookup.anchorFurnitureId;
        if (accessoryAnchorType != null && !accessoryAnchorType.isEmpty()) {
            // Find the anchor parent through a recursive lookup
            final SceneNode anchorNode = (SceneNode) ComponentItems.getRoot(this);
            if (anchorNode == null) {
                // Every failure path disposes the accessory before throwing. Callers must not
                // reuse it after an AccessoryException.
                accessoryLookup.dispose();
                throw new AccessoryException(accessoryLookup, null, "Accessory parent not found : not parent, no scene available");
            }
            AccessoryLookup tmpAcc = new AccessoryLookup(accessoryAnchorType, accessoryFurnitureId, accessoryLookup.config.compatibility);
            anchorNode.applyContext(tmpAcc);
            Furniture2 parent = tmpAcc.furniture;
            Slot anchor = tmpAcc.slot;
            if (parent == null || anchor == null) {
                accessoryLookup.dispose();
                throw new AccessoryException(accessoryLookup, null, "Accessory parent not found");
            } else {
                // indexOf compares by identity, so the slot found by the lookup must be the same
                // object held in the parent's config.
                int index = parent.config.slots.indexOf(anchor, true);
                if (index < 0) {
                    accessoryLookup.dispose();
                    throw new AccessoryException(accessoryLookup, parent, "Accessory anchor not found : invalid index");
                } else {
                    return parent.placeAccessory(accessoryLookup, index, anchor, sceneEngine, oriented, removedChildren, didswitchoverlay);
                }
            }
        } else {
            // No anchor defined for the accessory, find a compatible anchor
            Compatibility comp = accessoryLookup.config.compatibility;
            // Seek in this furniture slots to find the 1st anchor compatible with this accessory
            final FurnitureConfig config = this.config;
            // Candidate slots are ordered first by the accessory's compatibility types and then by
            // config slot order. For example, with accessory types [shelf, door], slot A typed
            // door and slot B typed shelf, the candidates are [B, A] and B is chosen. Duplicates
            // are removed only within one type, so a slot that matches two types can appear twice.
            Array<Slot> slots = new Array<>(config.slots.size);
            for (String type : comp.types) {
                Array<Slot> possibleExtraSlots =
                        new Array<>(config.slots.size);
                for (Slot slot : config.slots) {
                    for (String s : slot.compatibility.types) {
                        if (type.equals(s) && !possibleExtraSlots.contains(slot, true)) {
                            possibleExtraSlots.add(slot);
                        }
                    }
                }
                slots.addAll(possibleExtraSlots);
            }
            Slot anchor;
            if (slots.size == 0) {
                Gdx.app.debug("Accessory not compatible", "No slot with the accessory type and location exists in this furniture");
                anchor = null;
            } else {
                if (slots.size > 1) {
                    Gdx.app.log("Accessory not compatible", "Too much slot with the accessory type and location exists in the furniture : get the first one");
                }
                anchor = slots.iterator().next();
            }
            if (anchor != null) {
                final int index = this.config.slots.indexOf(anchor, true);
                if (index < 0) {
                    accessoryLookup.dispose();
                    throw new AccessoryException(accessoryLookup, this, "Accessory index error on default anchor");
                }
                return this.placeAccessory(accessoryLookup, index, anchor, sceneEngine, oriented, removedChildren, didswitchoverlay);
            } else {
                // No slot available: hand the accessory to the first accessory child
                for (SceneNode accessory : this.children) {
                    final LayeredRepresentation representation = accessory instanceof LayeredRepresentation ? (LayeredRepresentation) accessory : null;
                    if (representation != null) {
                        boolean added = representation.addAccessory(accessoryLookup, sceneEngine, oriented, removedChildren, didswitchoverlay);
                        if (added) {
                            return true;
                        } else {
                            // No matching parent found and no empty anchor found
                            accessoryLookup.dispose();
                            throw new AccessoryException(accessoryLookup, this, "Accessory is not compatible");
                        }
                    }
                }
                return false;
            }
        }
    }

    /**
     * Remove an accessory of this furniture or, failing that, of its accessories.
     *
     * @param accessoryAnchorType Anchor Type of accessory to remove.
     * @param furnitureId         Furniture ID of the accessory to remove.
     * @return True if an accessory on a matching slot has actually been removed.
     */
    public final boolean removeAccessory(final String accessoryAnchorType, final long furnitureId) {
        // Compute slotIndex in accessories
        Slot slot = null;
        // Slot names match ignoring case, and the first match wins. If no name matches, index is
        // -1 and the search goes to the children.
        for (Slot slotIt : this.config.slots) {
            if (slotIt.name.equalsIgnoreCase(accessoryAnchorType)) {
                slot = slotIt;
                break;
            }
        }
        boolean removed = false;
        final int index = this.config.slots.indexOf(slot, true);
        // check parent/discriminator
        Furniture2 parent = getParentFurniture();
        // parentId stays -1 when there is no parent or when furnitureId is -1. A furnitureId of -1
        // therefore matches at the first level that has the named slot.
        long parentId = -1;
        if (parent != null && furnitureId != -1L) {
            parentId = parent.furnitureId;
        }

        if (index >= 0 && parentId == furnitureId) {
            SceneNode accessory = accessories.get(index);
            accessories.set(index, null);
            if (accessory != null) {
                this.remove(accessory);
                removed = true;
            }
        } else {
            // Recurse down to the accessory
            for (SceneNode accessory : this.children) {
                // Only the first child that reports a removal counts, and the loop stops there.
                try {
                    final LayeredRepresentation representation =
                            (LayeredRepresentation) accessory;
                    if (representation != null) {
                        boolean added = representation.removeAccessory(accessoryAnchorType, furnitureId);
                        if (added) {
                            removed = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        return removed;
    }

    /**
     * Create the anchor POIs and POIs described by the POI config and add them to this furniture.
     */
    public final void buildPointsOfInterest(boolean didswitchoverlay) {
        if (poiConfig != null) {
            for (PoiAnchor anchorPoiInfo : poiConfig.anchors) {
                // Add poi to scene.
                final AnchorPoi anchorPoi = new AnchorPoi(anchorPoiInfo, this);
                // zUp is set before the placement is applied, and prepareAnchor runs only after
                // the POI has its transform.
                anchorPoi.zUp = didswitchoverlay;
                anchorPoi.type = anchorPoiInfo.type;
                applyPlacement(anchorPoiInfo, anchorPoi, didswitchoverlay);
                anchorPoi.prepareAnchor();
                add(anchorPoi);
                anchorPoi.hide();

                // Resolve the anchor names of the POI to slot ids.
                final FurnitureConfig config = this.config;
                // Each anchor name is resolved to the id of the first slot whose name matches
                // ignoring case. A name without a matching slot adds no id. The mismatch is only
                // logged, and the POI stays in place.
                for (String name : anchorPoi.anchorNames) {
                    for (Slot slot : config.slots) {
                        if (slot.name.equalsIgnoreCase(name)) {
                            anchorPoi.anchorIds.add(slot.id);
                            break;
                        }
                    }
                }
                if (anchorPoi.anchorNames.size() != anchorPoi.anchorIds.size()) {
                    Gdx.app.error("ConfigPoi Error", "Parsing error in anchor names: an anchor id was not found for POI " + anchorPoi.name);
                }
            }

            for (PoiInfo poiInfo : poiConfig.pois) {
                // Add poi to scene.
                final PointOfInterest poi = new PointOfInterest(poiInfo, this);
                applyPlacement(poiInfo, poi, didswitchoverlay);
                poi.preparePoi();
                add(poi);
                poi.hide();
            }
        }
    }

    /**
     * Hide the front layer elements of this furniture.
     */
    public final void hideFrontLayer() {
        Array<BasepointRepresentation> manipulator = getFrontLayer();
        for (BasepointRepresentation element : manipulator) {
            element.hide();
        }
        frontLayerVisible = false;
    }

    /**
     * Hide the back layer elements of this furniture.
     */
    public final void hideBackLayer() {
        Array<BasepointRepresentation> manipulator = getBackLayer();
        for (BasepointRepresentation element : manipulator) {
            element.hide();
        }
        backLayerVisible = false;
    }

    /**
     * Show or hide the front and back layers according to their flags, and hide the highlight
     * of a selected furniture while one of its layers is visible.
     */
    public final void refreshLayers() {
        if (frontLayerVisible) {
            Array<BasepointRepresentation> layer = getFrontLayer();
            for (BasepointRepresentation representation : layer) {
                representation.show();
            }
            frontLayerVisible = true;
        } else {
            hideFrontLayer();
        }
        if (backLayerVisible) {
            Array<BasepointRepresentation> layer = getBackLayer();
            for (BasepointRepresentation representation : layer) {
                representation.show();
            }
            backLayerVisible = true;
        } else {
            hideBackLayer();
        }
        // While a layer is shown on a selected furniture, its highlight is hidden. Once both
        // layers are hidden, the highlight comes back.
        if ((frontLayerVisible || backLayerVisible) && this.isSelected()) {
            if (highlight != null && highlight.visible) {
                this.highlight.hide();
            }
        } else if (this.isSelected() && highlight != null && !highlight.visible) {
            this.highlight.show();
        }
    }

    public final Array<BasepointRepresentation> getFrontLayer() {
        // Each call visits the whole tree from the root, so the layer lists include elements from
        // every furniture in that tree.
        SceneNode sceneNode = (SceneNode) ComponentItems.getRoot(this);
        Array<BasepointRepresentation> elements;
        if (sceneNode != null) {
            LayerCollector layerCollector = new LayerCollector();
            sceneNode.applyContext(layerCollector);
            elements = layerCollector.frontLayer;
        } else {
            elements = new Array<>();
        }
        return elements;
    }

    public final Array<BasepointRepresentation> getBackLayer() {
        SceneNode sceneNode = (SceneNode) ComponentItems.getRoot(this);
        Array<BasepointRepresentation> elements;
        if (sceneNode != null) {
            LayerCollector layerCollector = new LayerCollector();
            sceneNode.applyContext(layerCollector);
            elements = layerCollector.backLayer;
        } else {
            elements = new Array<>();
        }
        return elements;
    }

    /**
     * Add an accessory to this furniture.
     *
     * @param newSceneNode     Accessory to set.
     * @param slotIndex        Index of the slot to put the accessory on.
     * @param anchor           slot to put the accessory on.
     * @param sceneEngine      current rendering context
     * @param oriented         Whether the slot placement is z-up
     * @param removedChildren  map filled with detached accessories and their former parent
     * @param didswitchoverlay Whether the slot placement is applied to the accessory
     * @return True if the accessory as added else false.
     */
    private boolean placeAccessory(LayeredRepresentation newSceneNode, final int slotIndex, final Slot anchor, final SceneEngine sceneEngine, final boolean oriented, Map<LayeredRepresentation, Furniture2> removedChildren, boolean didswitchoverlay) {
        // The slot entry is set to the new accessory only at the very end, once every bounds, AR
        // and free-area check has passed.
        LayeredRepresentation oldSceneNode = (LayeredRepresentation) accessories.get(slotIndex);
        if (oldSceneNode != null) {
            if (sceneEngine != null) {
                // The replaced accessory's event is sent before it is detached, while its root can
                // still be found.
                sceneEngine.dispatchEvent((SceneNode) ComponentItems.getRoot(oldSceneNode), oldSceneNode.anchorType, oldSceneNode.anchorFurnitureId);
            }
            children.removeValue(oldSceneNode, true);
            accessories.set(slotIndex, null);
            oldSceneNode.setParent((ComponentItems) null);
            if (removedChildren != null) {
                this.unregisterAccessories(removedChildren, oldSceneNode);
            }
        }
        // The new accessory is attached before its placement is applied, so the placement is
        // relative to this furniture.
        this.add(newSceneNode);
        if (didswitchoverlay) {
            applyPlacement(anchor, newSceneNode, oriented);

            // Check the accessory is in the parent's bounds
            if ((ComponentItems.getRoot(this)).isInteractive() && newSceneNode.bounds2 != null) {
                if (newSceneNode.bounds2 != null) {
                    // The accessory bounds are moved into the root furniture's local space: first
                    // by the accessory's own transform, then by the inverse of the root transform.
                    // BoundingBox.mul changes bounds2 in place, so the result stays in bounds2.
                    newSceneNode.bounds2.mul(newSceneNode.getTransformMatrix()).mul(ComponentItems.getRoot(newSceneNode).getTransformMatrix().inv());
                }
                if (((Furniture2) ComponentItems.getRoot(this)).allowedBounds != null && !((Furniture2) ComponentItems.getRoot(this)).allowedBounds.contains(newSceneNode.bounds2)) {
                    this.remove(newSceneNode);
                    return false;
                }
            }
        }

        // Make sure the newSceneNode is not under the parent
        if (SceneEngine.isArMode()) {
            // Move self up to fit on top of old scene node.
            boolean dep = newSceneNode.getBoundingBox().isValid();

            // Boxes are turned into the root's unrotated frame, so dimensions.y is the vertical
            // extent.
            Quaternion conv = ComponentItems.getRoot(this).globalRotation.cpy().conjugate();
            BoundingBox2 parentBbox = ((Furniture2) ComponentItems.getRoot(this)).boundsExcluding(new SceneNode[]{newSceneNode}).rotate(conv);
            BoundingBox2 sceneBbox = newSceneNode.getTransform().rotate(conv);
            BoundingBox2 oldBbox = null;
            if (oldSceneNode != null) {
                Furniture2 prevTypedNode = (Furniture2) oldSceneNode;
                prevTypedNode.bounds.reset();
                for (SceneNode child : prevTypedNode.children) {
                    if (child instanceof ItemComponent) {
                        prevTypedNode.bounds.extend(child.getBoundingBox());
                    }
                }
                oldBbox = prevTypedNode.bounds.rotate(conv);
                oldBbox.translate(newSceneNode.getWorldPosition());
            }
            if (sceneBbox.isValid() || (oldSceneNode != null && oldBbox.isValid())) {
                Vector3 top = dep ? (sceneBbox.getCenter(new Vector3())).add(parentBbox.up.cpy().cpy().scl(sceneBbox.dimensions.y / 2f)) : (oldBbox.getCenter(new Vector3())).add(Vector3.Y.cpy().scl(oldBbox.dimensions.y / 2f));
                Vector3 bottom = (parentBbox.getCenter(new Vector3())).add(Vector3.Y.cpy().scl(-parentBbox.dimensions.y / 2f));
                // Only when the accessory top is within 1 unit of the root bottom is the root
                // lifted. With an old accessory, the lift is new height minus old height: 0.3 and
                // 0.2 give a lift of 0.1. Without a new box, the root drops by the old height.
                // With no old accessory, it rises by the new height.
                if (ArrayUtils.nearlyEqual(top.y, bottom.y, 1f)) {
                    if (oldSceneNode != null && oldBbox.isValid()) {
                        if (dep) {
                            ComponentItems.getRoot(this).applyTranslation(Vector3.Y.cpy().scl(sceneBbox.dimensions.y - oldBbox.dimensions.y), true);
                        } else {
                            ComponentItems.getRoot(this).applyTranslation(Vector3.Y.cpy().scl(-oldBbox.dimensions.y), true);
                        }
                    } else if (dep) {
                        ComponentItems.getRoot(this).applyTranslation(Vector3.Y.cpy().scl(sceneBbox.dimensions.y), true);
                    }
                }
            }
        }

        // Check position is in free area
        if (sceneEngine != null && (ComponentItems.getRoot(this)).isInteractive() && newSceneNode.bounds2 != null) {
            ItemLayout parentGlobalLayout = sceneEngine.renderContext;
            Furniture2 parent = (Furniture2) ComponentItems.getRoot(this);
            BoundingBox bounds = newSceneNode.bounds2;
            OccupancyMap occupancy = parentGlobalLayout.occupancy.get(parent);
            boolean valid;
            if (occupancy != null) {
                // An accessory with zero-size bounds always passes the free-area check. A root
                // furniture with no occupancy map always fails it.
                if (bounds.getDimensions(new Vector3()).isZero()) {
                    valid = true;
                } else {
                    OccupancyMap.Cell root = occupancy.tree.getRoot();
                    Vector3 center = bounds.getCenter(new Vector3());
                    OccupancyMap.Cell cell = root.find(center);
                    BoundingBox freeBox = null;
                    if (cell != null) {
                        float[] freeArea = new float[6];
                        ArrayUtils.resetBounds(freeArea);
                        // Grow the free area through the enclosing cells until one holds obstacles
                        for (; cell.obstacles.isEmpty(); cell = cell.parent) {
                            ArrayUtils.extendBounds(freeArea, cell.bounds);
                            if (cell.parent == null) {
                                break;
                            }
                        }
                        OccupancyMap.Cell container = cell.copy();
                        // If the starting cell already holds obstacles, no bounds were added. The
                        // free area then shrinks to the single point at the accessory centre.
                        if (!ArrayUtils.isValidBounds(freeArea)) {
                            ArrayUtils.setBounds(freeArea, center, center);
                        }
                        Array<float[]> clipped = new Array<>();
                        boolean blocked = false;
                        // Each obstacle is clipped to the container first. Any clipped obstacle
                        // that overlaps the free area rejects the placement outright, so no box is
                        // built.
                        for (Object value : container.obstacles.values()) {
                            float[] obstacle = ArrayUtils.intersect(container.bounds, (float[]) value);
                            if (ArrayUtils.overlaps(obstacle, freeArea)) {
                                blocked = true;
                                break;
                            }
                            clipped.add(obstacle);
                        }
                        if (!blocked) {
                            new Vector3();
                            // Shrink each side of the free area against the obstacles
                            for (int side = 0; side < 6; side++) {
                                ArrayUtils.limitSide(side, freeArea, clipped, container.bounds[side]);
                            }
                            // The free area is laid out as min x, y, z followed by max x, y, z.
                            freeBox = new BoundingBox(new Vector3(freeArea[0], freeArea[1], freeArea[2]), new Vector3(freeArea[3], freeArea[4], freeArea[5]));
                        }
                    }
                    valid = freeBox != null && ArrayUtils.containsBox(freeBox, bounds);
                }
            } else {
                valid = false;
            }
            if (!valid) {
                this.remove(newSceneNode);
                return false;
            }
        }

        accessories.set(slotIndex, newSceneNode);
        return true;
    }

    /**
     * Accessories are detached depth first. Every nested accessory is recorded in the map against
     * this furniture, not against its direct parent, and is then removed from its parent's
     * children.
     */
    private void unregisterAccessories(Map<LayeredRepresentation, Furniture2> removedChildren, LayeredRepresentation repr) {
        repr.setParent((ComponentItems) null);
        removedChildren.put(repr, this);
        Array<SceneNode> accessoryChildren = new Array<>();
        for (SceneNode c : repr.children) {
            if (c.isAccessory()) {
                accessoryChildren.add(c);
                this.unregisterAccessories(removedChildren, (LayeredRepresentation) c);
            }
        }
        repr.children.removeAll(accessoryChildren, true);
    }

    /**
     * Nothing to rebuild at furniture level.
     */
    @Override
    public final void rebuild() {

    }

    @Override
    public final void applyContext(final RenderContext2 renderContext) {
        // Visit order is pre-order: this furniture first, then each child subtree.
        renderContext.visit(this);
        for (SceneNode child : children) {
            child.applyContext(renderContext);
        }
    }

    /**
     * Parent furniture of this node.
     *
     * @return the parent furniture, null for a top-level furniture
     */
    public LayeredRepresentation getParentFurniture() {
        return null;
    }

    public Vector3 getMaxSize() {
        Vector3 maxSize = new Vector3();
        if (accessories != null) {
            for (SceneNode accessory : accessories) {
                // Size is the per-axis maximum over attached accessories that have a parent
                // furniture, plus this offset. For example, accessories sized (1, 2, 0) and (3, 1,
                // 1) with offset (0, 0.5, 0) give (3, 2.5, 1).
                if (accessory != null && ((Furniture2) accessory).getParentFurniture() != null) {
                    if (((LayeredRepresentation) accessory).getMaxSize().x > maxSize.x) {
                        maxSize.x = ((LayeredRepresentation) accessory).getMaxSize().x;
                    }
                    if (((LayeredRepresentation) accessory).getMaxSize().y > maxSize.y) {
                        maxSize.y = ((LayeredRepresentation) accessory).getMaxSize().y;
                    }
                    if (((LayeredRepresentation) accessory).getMaxSize().z > maxSize.z) {
                        maxSize.z = ((LayeredRepresentation) accessory).getMaxSize().z;
                    }
                }
            }
        }
        return maxSize.add(this.offset);
    }

    public final void setOffset(final Vector3 offset) {
		/// @important Convert vertical adjustments from our arbitrary coordinates into OpenGL's default y axis.
        this.offset.set(offset.x, offset.z, offset.y);
    }

    public final Vector3 getCenter() {
        return getBoundingBox().getReferencePoint(new Vector3());
    }

    public final void setLocalOffset(final Vector3 offset) {
        /// @important Convert vertical adjustments from our arbitrary coordinates into OpenGL's default y axis.
        localOffset.set(offset.x, offset.z, offset.y);
        // relativeOffset depends on the current offset and position2, so setOffset must run before
        // this for the value to be consistent.
        relativeOffset.set(position2.cpy().sub(this.offset).sub(localOffset));
    }

    /**
     * @return First selected element of the visible layer, or null.
     */
    public final BasepointRepresentation findLocatedItem() {
        // The back layer takes precedence when both layers are visible.
        Array<BasepointRepresentation> furni = backLayerVisible ? getBackLayer() : (frontLayerVisible ? getFrontLayer() : new Array<BasepointRepresentation>());
        for (BasepointRepresentation candidate : furni) {
            if (candidate.state == NodeLayoutController.LayoutMode.SELECTED) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * @return Bounds of the items of this furniture.
     */
    @Override
    public final BoundingBox2 getTransform() {
        // The shared bounds field is reset and refilled, so the returned box changes on the next
        // call. Callers that keep it need a copy.
        bounds.reset();
        for (SceneNode child : children) {
            if (child instanceof ItemComponent) {
                bounds.extend(child.computeBounds(child.getWorldPosition(), child.getWorldRotation()));
            }
        }
        return bounds;
    }

    /**
     * @return Bounds of the items of this furniture and of its accessories, by furniture.
     */
    @Override
    public final Map<Furniture2, BoundingBox2> getTransformsByFurniture() {
        final HashMap<Furniture2, BoundingBox2> mapFurnTransforms =
                new HashMap<>();

        for (SceneNode child : children) {
            if (child instanceof ItemComponent) {
                // Every item child writes to the same key, so the last item child's bounds win.
                // Bounds use this furniture's world position and rotation.
                mapFurnTransforms.put(this, child.computeBounds(getWorldPosition(), getWorldRotation()));
            } else if (child.isAccessory()) {
                mapFurnTransforms.putAll(
                        child.getTransformsByFurniture());
            }
        }

        return mapFurnTransforms;
    }

    /**
     * Replace the tags of this object; null drops the tag list.
     *
     * @param tags tags to set
     */
    public final void setTags(final ArrayList<String> tags) {
        if (tags != null) {
            this.tags.clear();
            this.tags.addAll(tags);
        } else {
            // Null replaces the list itself instead of clearing it, so tags can be null
            // afterwards.
            this.tags = null;
        }
    }

    /**
     * Replace the extra tags of this object; null is ignored.
     *
     * @param tags tags to set
     */
    public final ArrayList<String> getTags() {
        return tags;
    }

    /**
     * Shows or hides the markers of the front (points of interest) and back (anchors) layers; the
     * layer flags stay with toggleModel and selectModel, which own them.
     */
    public final void setLayersVisible(final boolean front, final boolean back) {
        setMarkersVisible(getFrontLayer(), front);
        setMarkersVisible(getBackLayer(), back);
    }

    private static void setMarkersVisible(final Array<BasepointRepresentation> layer, final boolean visible) {
        for (BasepointRepresentation element : layer) {
            if (visible) {
                element.show();
            } else {
                element.hide();
            }
        }
    }

    public final void setExtraTags(final ArrayList<String> tags) {
        if (tags != null) {
            this.extraTags.clear();
            this.extraTags.addAll(tags);
        }
    }

    /**
     * Whether placement checks apply to this furniture.
     */
    @Override
    public final boolean isInteractive() {
        return checkBounds;
    }

    @Override
    public Vector3 getOffset(final Model3D.Orientation orientation) {
        Vector3 offset = item.getOffset(orientation);

        // Apply inverse rot to conv Z-up to Y-up.
        final Quaternion invRot = new Quaternion(Vector3.X, -90);

        // conjugate() changes invRot in place, so the offset is turned +90° about X, which maps
        // (x, y, z) to (x, -z, y). For example, (1, 2, 3) becomes (1, -3, 2).
        Vector3 posToInvert = invRot.conjugate().transform(offset.cpy());

        // Shift the slot positions
        if (config != null) {
            // This changes the shared slot and POI positions in place. Every call to getOffset
            // adds the shift again, and config.slots must not be null here.
            for (Slot placeable : config.slots) {
                if (placeable != null) {
                    placeable.position.add(posToInvert);
                }
            }

            // Also shift the POI positions
            if (poiConfig != null) {
                for (PoiAnchor anchorPoi : poiConfig.anchors) {
                    anchorPoi.position.add(posToInvert);
                }
                for (PoiInfo poi : poiConfig.pois) {
                    poi.position.add(posToInvert);
                }
            }
        }

        return offset;
    }

    /**
     * Set the anchor point from the bounds for the given orientation.
     *
     * @param orientation Orientation among possible orientations.
     */
    @Override
    public final void setOrientation(final Model3D.Orientation orientation) {
        final BoundingBox2 bounds = getBoundingBox();
        // The anchor point comes from the current bounding box, so it must be set again after the
        // bounds change.
        final Vector3 anchor = orientation == Model3D.Orientation.wall ? bounds.getWallAnchor() : bounds.getFloorAnchor();
        this.anchorPoint.set(anchor);
    }

    public final Quaternion getRotation() {
        return item.getWorldRotation();
    }

    public String toString() {
        // The name and the id are joined with no separator.
        return name + furnitureId;
    }
}
