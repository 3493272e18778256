/*
 * Holds one configuration: a structure, an optional furniture, optional parametric data, and the
 * accessories and shades placed on them, each indexed several ways so that lookups by part
 * instance, instance id or parent instance id are direct. Parts are added and removed only through
 * private helpers that keep those indexes in step, link or unlink the part to this configuration
 * and, for shades, notify the price manager's configurables. Placing an accessory first removes
 * whatever sits on the same anchor, including nested accessories and their shades, and returns
 * what was removed. Raw location strings, anchor names separated by '|' and ending in a target,
 * are converted to and from PartInstance values by walking the accessory chain.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.Overrider;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.price.ConfigurationPrices;
import com.talrerel.osmose.core.model.objects.runtime.price.OverriderManager;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.e.geometry.Vector3f;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is here to store all information about a specific config.
 * It includes all the information necessary to display a given configuration in the
 * program.
 *
 */
public class Configuration implements Serializable, Comparable<Configuration> {
  /**
   * Both ids use -1 as the unset value, and clearConfig resets them to -1.
   */
  private long id = -1;
  private long instanceId = -1;
  private Date creation_date;
  private Structure structure;
  private Furniture furniture;
  /**
   * Absent until set. parametricInformation() calls get() on it, which throws on an absent Guava
   * Optional, so callers check hasParametricInformation first.
   */
  private Optional<ParametricInformation> parametricInformation = Optional.absent();
  /**
   * Never replaced: setTransformations and copyIn assign position and color into this instance, so
   * a reference obtained from transformations() stays current.
   */
  private final Placement furnitureTransformations = new Placement(new Vector3f(), new Color2());

  /**
   * Three accessory indexes, written together by addAccessory and removeAccessory: by
   * relationship, by relationship id, and by the location's parentId. A parentId of -1 means the
   * accessory sits directly on the structure.
   */
  private final Map<PartInstance, Accessory> accessories = new ConcurrentHashMap<>();
  private final Map<Long, Accessory> accessoriesByInstanceId = new ConcurrentHashMap<>();
  /**
   * The per-parent lists are plain ArrayLists inside the concurrent map. removeAccessory drops a
   * parent's entry once its list becomes empty.
   */
  private final Map<Long, List<Accessory>> accessoriesByParentInstanceId =
      new ConcurrentHashMap<>();
  /**
   * Shades use the same scheme as accessories, but they have no index by instance id.
   */
  private final Map<PartInstance, Shade> shades = new ConcurrentHashMap<>();
  private final Map<Long, List<Shade>> shadesByParentInstanceId = new ConcurrentHashMap<>();
  /**
   * Keyed by the id given to instanceState, which creates entries on demand. isSimilarTo reads
   * them by the parentId of each shade.
   */
  private final Map<Long, InstanceState> instanceStates = new ConcurrentHashMap<>();

  /**
   * These components receive this during field initialisation, before any constructor body has
   * run.
   */
  private final ThemeInstance themeInstance = new ThemeInstance(this);
  private final AssemblyThemeInstance assemblyThemeInstance = new AssemblyThemeInstance(this);
  private final ConfigurationPrices priceManager = new ConfigurationPrices(this);
  private final OverriderManager overriderManager = new OverriderManager();

  /**
   * Default constructor. Only sets the creation date.
   */
  public Configuration() {
    // id and instanceId keep their initial value of -1.
    creation_date = new Date();
  }

  /**
   * More complete constructor
   *
   * @param id   : the config id
   * @param date : the config creation date
   */
  public Configuration(long id, Date date) {
    // instanceId keeps its initial value of -1.
    this.id = id;
    this.creation_date = date;
  }

  /**
   * Full reset. Furniture and structure are unlinked from this configuration before being dropped,
   * both theme instances are reset, the overriders are cleared, and then clearConfig empties the
   * parts. copyIn runs this on the destination first.
   */
  public void clearAll() {
    if (furniture != null) {
      furniture.linkTo(null);
    }
    furniture = null;

    if (structure != null) {
      structure.linkTo(null);
    }
    structure = null;

    parametricInformation = Optional.absent();
    themeInstance.reset(true);
    assemblyThemeInstance.reset(true);
    overriderManager.clear();
    // clearConfig notifies the price manager's configurables of every shade it drops.
    clearConfig();
  }

  /**
   * Clears the ids, the accessories, the shades and the instance states.
   * The overrider manager, the structure and the furniture are kept.
   */
  public void clearConfig() {
    id = -1;
    instanceId = -1;
    clearAccessories();
    clearShades();
    // Dropped completely; instanceState recreates an empty state the next time an id is asked for.
    instanceStates.clear();
  }

  public boolean isRoom() {
    return structure != null && structure.isRoom();
  }

  public boolean isParametric() {
    return structure != null && structure.isParametric();
  }

  public boolean hasFurniture() {
    return furniture != null;
  }

  public boolean hasParametricInformation() {
    return parametricInformation.isPresent();
  }

  /**
   * False when there is no furniture, so isDisplayable is only called on a non-null furniture.
   */
  public boolean canBeDisplayed() {
    return this.hasFurniture() && this.furniture.isDisplayable();
  }

  /**
   * Copy all data to the given configuration.
   *
   * @param copyTo Configuration that will receive the data.
   */
  public void copyIn(Configuration copyTo) {
    // clearAll also clears the destination's overrider manager, and nothing copies overrides back
    // in, so the copy starts with no overrides.
    copyTo.clearAll();
    copyTo.setInstanceId(instanceId);
    copyTo.setId(id);
    copyTo.creation_date = creation_date;
    // Only the references are assigned, so source and copy share the same position and color
    // objects.
    copyTo.furnitureTransformations.position = furnitureTransformations.position;
    copyTo.furnitureTransformations.color = furnitureTransformations.color;
    // Copies go through the setters, which link the new furniture and structure to copyTo.
    copyTo.setFurniture(furniture == null ? null : furniture.copy());
    copyTo.setStructure(structure != null ? structure.copy() : null);
    // The Optional itself is shared rather than copied.
    copyTo.parametricInformation = parametricInformation;

    copyTo.clearAccessories();
    for (Map.Entry<PartInstance, Accessory> value : accessories.entrySet()) {
      // Each accessory copy goes through addAccessory, which links it to copyTo and rebuilds all
      // three indexes. Per-parent list order follows the map's iteration order, not the source's
      // list order.
      copyTo.addAccessory(value.getValue().copy());
    }

    copyTo.clearShades();
    if (!shades.isEmpty()) {
      for (Map.Entry<PartInstance, Shade> value : shades.entrySet()) {
        // addShade also notifies copyTo's price configurables once per shade.
        copyTo.addShade(value.getValue().copy());
      }
    }

    themeInstance.copyIn(copyTo.themeInstance);
    assemblyThemeInstance.copyIn(copyTo.assemblyThemeInstance);
    // putAll copies references, so both configurations share the same InstanceState objects
    // afterwards.
    copyTo.instanceStates.putAll(instanceStates);
  }

  /**
   * Copy the current configuration into a new configuration
   *
   * @return A configuration that has the exact same values than the current one.
   */
  public final Configuration copy() {
    // The no-arg constructor stamps a fresh date, which copyIn then overwrites with this
    // configuration's date.
    final Configuration configuration = new Configuration();
    copyIn(configuration);
    return configuration;
  }

  /**
   * @return the instance id of the configuration.
   */
  public final long instanceId() {
    return instanceId;
  }

  public final void setInstanceId(long instanceId) {
    this.instanceId = instanceId;
  }

  public Structure structure() {
    return structure;
  }

  /**
   * The old structure is unlinked before the new one is linked. Passing null leaves no structure.
   */
  public void setStructure(Structure structure) {
    if (this.structure != null) {
      this.structure.linkTo(null);
    }
    this.structure = structure;
    if (this.structure != null) {
      this.structure.linkTo(this);
    }
  }

  public Furniture furniture() {
    return furniture;
  }

  public void setFurniture(Furniture furniture) {
    if (this.furniture != null) {
      this.furniture.linkTo(null);
    }

    this.furniture = furniture;

    if (this.furniture != null) {
      this.furniture.linkTo(this);
    }
  }

  public ParametricInformation parametricInformation() {
    // Throws when absent; guard with hasParametricInformation.
    return parametricInformation.get();
  }

  public void setParametricInformation(final Optional<ParametricInformation> parametricInformation) {
    this.parametricInformation = parametricInformation;
  }

  /**
   * The first element of the PRICE override pair is read as a Boolean flag. The three conditions
   * are checked in order, so the price total is computed only when the flag is false and the
   * furniture does not request the price.
   */
  public boolean displayPrice() {
    return (Boolean) overriderManager.valueOf(Overrider.Field.PRICE).first
        || (hasFurniture() && furniture().displayPrice())
        || prices().total().compareTo(BigDecimal.ZERO) > 0;
  }

  public boolean ignoreItemsPrices() {
    // Reports only the PRICE override flag, without looking at furniture or totals.
    return (Boolean) overriderManager.valueOf(Overrider.Field.PRICE).first;
  }

  /**
   * Returns the configuration reference: the reference stored in the overrider manager if
   * it is overridden, else the furniture reference if a furniture is set.
   *
   * @return The configuration reference, or an empty string if no reference is set.
   */
  public final String reference() {
    // The Pair holds the override flag in first and an Optional<Object> with the value in second.
    // For example, if REFERENCE is overridden with "ABC", then "ABC" is returned even when a
    // furniture has its own reference. With no override and no furniture, the result is "".
    final Pair overrideReference = overriderManager.valueOf(Overrider.Field.REFERENCE);
    return ((Boolean) overrideReference.first)
        ? (String) ((Optional<Object>) overrideReference.second).get()
        : (hasFurniture() ? furniture.reference() : "");
  }

  public final ThemeInstance themeInstance() {
    return themeInstance;
  }

  public final AssemblyThemeInstance assemblyThemeInstance() {
    return assemblyThemeInstance;
  }

  public final ConfigurationPrices prices() {
    return priceManager;
  }

  public final OverriderManager overriders() {
    return overriderManager;
  }

  public final InstanceState instanceState(final long structureId) {
    // A state is created and stored for an unknown id, so the result is never null and later calls
    // return the same object.
    InstanceState state = instanceStates.get(structureId);
    if (state == null) {
      state = new InstanceState();
      instanceStates.put(structureId, state);
    }
    return state;
  }

  /**
   * @return the id of the configuration.
   */
  public long getId() {
    return id;
  }

  /**
   * @param id : the id of the configuration
   */
  public void setId(long id) {
    this.id = id;
  }

  /**
   * @return the creation date of the configuration
   */
  public Date getCreationDate() {
    return creation_date;
  }

  /**
   * @param creationDate : the date to set to the configuration
   */
  public void setCreationDate(Date creationDate) {
    this.creation_date = creationDate;
  }

  /**
   * @return the transformations to apply to the furniture
   */
  public Placement transformations() {
    // Returns the live placement, not a copy.
    return furnitureTransformations;
  }

  public void setTransformations(final Placement placement) {
    // Copies the two fields into the existing placement instead of keeping the argument.
    furnitureTransformations.position = placement.position;
    furnitureTransformations.color = placement.color;
  }

  public final boolean contains(final FurniturePart part) {
    boolean contains = false;
    // The part is looked up by its relationship in the index for its type and must also be equal
    // to the stored part, so a different part on the same relationship does not count. Other part
    // types always yield false.
    switch (part.partType()) {
      case accessory:
        final Accessory accessory = accessories.get(part.relationship());
        contains = (accessory != null && accessory.equals(part));
        break;
      case shade:
        final Shade shade = shades.get(part.relationship());
        contains = (shade != null) && shade.equals(part);
        break;
      default:
        break;
    }
    return contains;
  }

  public Map<PartInstance, Accessory> accessories() {
    return accessories;
  }

  public Optional<Accessory> accessoryForInstanceId(final long instanceId) {
    // Absent when no stored accessory has that relationship id.
    return Optional.fromNullable(accessoriesByInstanceId.get(instanceId));
  }

  public List<Accessory> accessoriesOnLocation(
      final long parentId, final List<PartInstance.PartTarget> parentTargets) {
    // Returns a new list, empty when the parent has no accessories, holding those on parentId
    // whose first anchor target is one of parentTargets.
    final Collection<Accessory> all = accessoriesByParentInstanceId.get(parentId);
    final List<Accessory> matching = Lists.newArrayList();
    if (all != null) {
      for (final Accessory accessory : all) {
        // Only the first target of each accessory's location is tested.
        if (parentTargets.contains(accessory.relationship().location().firstTargetAsAnchor())) {
          matching.add(accessory);
        }
      }
    }
    return matching;
  }

  /**
   * Returns all the accessories that rests on the given parentId.
   *
   * @param parentId The id of the parent.
   * @return Non null list of the matching accessories. Never null.
   */
  public List<Accessory> accessoriesOnParent(long parentId) {
    final List<Accessory> accessories = accessoriesByParentInstanceId.get(parentId);
    // Returns the live internal list when one exists, so its content follows later additions and
    // removals.
    return (accessories != null) ? accessories : Collections.<Accessory>emptyList();
  }

  /**
   * Every accessory already on the same parent whose first anchor is among the new accessory's
   * targets is removed along with its shades and nested accessories. Example: if accessory 12
   * holds a shade S12 and child accessory 15 holding shade S15, the result is [S12, S15, 15, 12].
   */
  public List<FurniturePart> storeDisplayedAccessory(final Accessory accessory) {
    final ArrayList<FurniturePart> removedParts = Lists.newArrayList();
    // accessoriesOnLocation builds a fresh list, so the removals below do not disturb this
    // iteration.
    final Collection<Accessory> displaced =
        accessoriesOnLocation(
            accessory.relationship().location().parentId,
            accessory.relationship().location().targets);

    for (final Accessory other : displaced) {
      cleanAnchorConfiguration(other.relationship().id(), removedParts);
    }

    // Added only after the cleanup, so the new accessory is never in the returned list.
    addAccessory(accessory);

    return removedParts;
  }

  public Map<PartInstance, Shade> shades() {
    return shades;
  }

  public Map<Long, List<Shade>> shadesByParentId() {
    // Live internal map.
    return shadesByParentInstanceId;
  }

  /**
   * Returns all the shades that rests on the given parentId.
   *
   * @param parentId The id of the parent.
   * @return Non null list of the matching shades. Never null.
   */
  public List<Shade> shadesOnParent(long parentId) {
    List<Shade> shades = shadesByParentInstanceId.get(parentId);
    return (shades != null) ? shades : Collections.<Shade>emptyList();
  }

  /**
   * Defines the new given shade in the configuration and returns the shade that it replaced,
   * i.e. the shade previously stored for the same part instance.
   *
   * @param shade The new shade to store.
   * @return The internal configuration state that has changed.
   */
  public List<FurniturePart> storeDisplayedShade(Shade shade) {
    // The removed shade notifies the price configurables as removed before the new one is added
    // and notified.
    List<FurniturePart> unselectedShades = Lists.newArrayList();
    Shade alreadySelected = shades.get(shade.relationship());
    // The previous shade is removed and returned as unselected.
    if (alreadySelected != null) {
      removeShade(alreadySelected);
      unselectedShades.add(alreadySelected);
    }
    addShade(shade);
    return unselectedShades;
  }

  /**
   * Removes the accessory with this instance id and everything resting on it, discarding the list
   * of removed parts. It does nothing when no accessory has that id.
   */
  public void cleanAnchorConfiguration(long parentInstanceId) {
    cleanAnchorConfiguration(parentInstanceId, Lists.<FurniturePart>newArrayList());
  }

  /**
   * Utility method for cleanAnchorConfiguration.
   *
   * @param parentInstanceId The parent instance id
   * @param removedItems     The removed items
   */
  private void cleanAnchorConfiguration(long parentInstanceId, List<FurniturePart> removedItems) {
    // Here the id is the accessory's own instance id, not the id of its parent.
    final Accessory accessory = this.accessoriesByInstanceId.get(parentInstanceId);
    if (accessory != null) {
      final List<Shade> toRemove = Lists.newArrayList();

      // Shades whose location parentId equals this accessory's id are collected first, then
      // removed, and each one is appended to removedItems.
      for (Map.Entry<PartInstance, Shade> shade : shades.entrySet()) {
        if (shade.getKey().location().parentId == accessory.relationship().id()) {
          toRemove.add(shade.getValue());
        }
      }
      for (Shade s : toRemove) {
        removeShade(s);
        removedItems.add(s);
      }

      // Clean all accessories that are stored on this anchor.
      final List<Accessory> childAccessories =
          accessoriesByParentInstanceId.get(parentInstanceId);
      if (childAccessories != null) {
        // Iterates a snapshot, because the recursive call's removeAccessory removes each child
        // from this same list and may drop the list from the map.
        for (final Accessory a : Lists.newArrayList(childAccessories)) {
          cleanAnchorConfiguration(a.relationship().id(), removedItems);
        }
      }
      // Removed after its children, so removedItems lists descendants before the accessory itself.
      removeAccessory(accessory);
      removedItems.add(accessory);
    }
  }

  /**
   * An accessory whose relationship is already stored overwrites the first two maps but is
   * appended a second time to its parent list.
   */
  private void addAccessory(final Accessory accessory) {
    accessory.linkTo(this);
    accessories.put(accessory.relationship(), accessory);
    accessoriesByInstanceId.put(accessory.relationship().id(), accessory);

    List<Accessory> parentAccessories =
        accessoriesByParentInstanceId.get(accessory.relationship().location().parentId);
    if (parentAccessories == null) {
      // The capacity is only an initial size; the list grows as needed.
      parentAccessories = Lists.newArrayListWithCapacity(3);
      accessoriesByParentInstanceId.put(
          accessory.relationship().location().parentId, parentAccessories);
    }
    parentAccessories.add(accessory);
  }

  private void removeAccessory(final Accessory accessory) {
    // Removal from the parent list uses equals, and the accessory is unlinked last.
    accessories.remove(accessory.relationship());
    accessoriesByInstanceId.remove(accessory.relationship().id());
    final List<Accessory> parentRelationship =
        accessoriesByParentInstanceId.get(accessory.relationship().location().parentId);
    if (parentRelationship != null) {
      parentRelationship.remove(accessory);
      if (parentRelationship.isEmpty()) {
        // Dropping empty lists makes accessoriesOnParent fall back to the shared empty list.
        accessoriesByParentInstanceId.remove(accessory.relationship().location().parentId);
      }
    }
    accessory.linkTo(null);
  }

  /**
   * Unlike removeAccessory, this does not call linkTo(null) on the accessories.
   */
  private void clearAccessories() {
    accessories.clear();
    accessoriesByInstanceId.clear();
    accessoriesByParentInstanceId.clear();
  }

  private void addShade(Shade shade) {
    shade.linkTo(this);
    this.shades.put(shade.relationship(), shade);

    List<Shade> shades = shadesByParentInstanceId.get(shade.relationship().location().parentId);
    if (shades == null) {
      shades = Lists.newArrayListWithCapacity(3);
      shadesByParentInstanceId.put(shade.relationship().location().parentId, shades);
    }
    shades.add(shade);
    // The shade is indexed before the price configurables are told about it. addAccessory sends no
    // such notification.
    priceManager.configurables().notifyItemAdded(shade);
  }

  private void removeShade(Shade shade) {
    shades.remove(shade.relationship());
    final List<Shade> shades =
        shadesByParentInstanceId.get(shade.relationship().location().parentId);
    if (shades != null) {
      shades.remove(shade);
      if (shades.isEmpty()) {
        shadesByParentInstanceId.remove(shade.relationship().location().parentId);
      }
    }
    // The configurables are notified before the shade is unlinked.
    priceManager.configurables().notifyItemRemoved(shade);
    shade.linkTo(null);
  }

  private void clearShades() {
    // Each shade is reported as removed before the maps are emptied. Shades are not unlinked here.
    if (!shades.isEmpty()) {
      for(final Shade shade : shades.values()) {
        priceManager.configurables().notifyItemRemoved(shade);
      }
      shades.clear();
      shadesByParentInstanceId.clear();
    }
  }

  /**
   * Resolves "A|B|t". Item A is searched among accessories on the structure (parent -1) by
   * first-anchor name, and it matches accessory 5. Item B is searched among accessories on 5, and
   * it matches accessory 9, which becomes the head with 9's level. Then t is filtered on 9. A bare
   * "t" keeps the structure as head, parent -1 and level 0, and for accessories the level then
   * becomes 1.
   */
  public final PartInstance rawLocationToPartInstance(
      final Modifiable.ModifiableType partType, final String loc) {

    if (loc == null) {
      throw new IllegalArgumentException("Location is null");
    } else if (loc.isEmpty()) {
      throw new IllegalArgumentException("Location is empty");
    }

    // The pipe is escaped because split takes a regex. Trailing empty strings are dropped, so "A|"
    // gives just ["A"].
    final String[] paths = loc.split("\\|");
    // Needs a furniture. The assembly or dressing id is optional and falls back to -1.
    final long headAssemblyId =
        (partType.equals(Modifiable.ModifiableType.ACCESSORIES)
            ? furniture.assemblyId()
            : furniture.getDressingId())
            .or(-1L);
    final String target = paths[paths.length - 1];

    // Boxed so that null can mark a path item with no matching accessory.
    Long parentInstanceId = -1L;
    long level = 0;

    // Modifiable on which the last element of the location is looked up.
    Modifiable head = structure;
    if (paths.length > 1) {
      for (int i = 0; i < paths.length - 1; ++i) {
        final String pathItem = paths[i];
        // The first iteration uses -1, that is, accessories placed directly on the structure.
        final List<Accessory> candidates = accessoriesOnParent(parentInstanceId);
        parentInstanceId = null;

        // Get the part that match the pathItem.
        for (final Accessory accessory : candidates) {
          if (accessory
              .relationship()
              .location()
              .firstTargetAsAnchor()
              .targetFor3D()
              .equals(pathItem)) {
            parentInstanceId = accessory.relationship().id();
            level = accessory.relationship().location().level;
            head = accessory;
            break;
          }
        }

        if (parentInstanceId == null) {
          throw new IllegalArgumentException(
              "Cannot find target for location '" + pathItem + "' at index " + i);
        }
      }
    }

    // Only the first filtered target's id goes into the compatibility.
    final Collection<BaseTarget> filteredTargets = head.filteredTargets(partType, target);
    if (filteredTargets.isEmpty()) {
      throw new IllegalArgumentException("Cannot find target " + target + " for " + head.toString());
    }

    if (partType.equals(Modifiable.ModifiableType.ACCESSORIES)) {
      // An accessory sits one level below its parent anchor; other part types keep the parent's
      // level.
      level += 1;
    }

    // The id is absent because the instance is built from a location only.
    return PartInstance.from(
        Optional.absent(),
        new PartInstance.PartLocation(
            level,
            parentInstanceId,
            PartInstance.PartTarget.fromAsList(false, target)),
        new PartInstance.PartCompatibility(headAssemblyId, filteredTargets.iterator().next().id()));
  }

  /**
   * The reverse of rawLocationToPartInstance. It walks from the direct parent up to the structure,
   * prepending each anchor's internal id, then appends the target's internal id for accessories or
   * the zone's first material id otherwise. A part on 9 (9 is on 5, 5 is on the structure) gives
   * "anchorOf5|anchorOf9|target".
   */
  public final String partInstanceToRawLocation(
      final Modifiable.ModifiableType targetType, final PartInstance location) {
    if (location == null) {
      throw new IllegalArgumentException("Part instance is null");
    }

    final List<String> paths = Lists.newArrayList();

    boolean run = true;
    Modifiable m = null;
    // Parent -1 means the part sits on the structure, so no anchor path is prepended.
    if (location.location().parentId == -1) {
      m = structure;
    } else {
      final Optional<Accessory> optional = accessoryForInstanceId(location.location().parentId);
      if (!optional.isPresent()) {
        throw new IllegalArgumentException(
            "Cannot find accessory for the given part instance : " + location);
      }
      m = optional.get();
      Accessory accessory = optional.get();
      // Walk up the parents to build the path of anchors, from the root to the direct parent.
      while (run) {
        Modifiable m2;
        if (accessory.relationship().location().parentId == -1) {
          m2 = structure;
          run = false;
        } else {
          // Guava's get() throws if a parent in the chain is not stored.
          m2 = accessoryForInstanceId(accessory.relationship().location().parentId).get();
        }

        // The anchor name is read on the parent's accessory targets, using the child's
        // compatibility targetId.
        final String path =
            ((AssemblyLocation) m2.targets(Modifiable.ModifiableType.ACCESSORIES)
                .get(accessory.relationship().compatibility().targetId))
                .internalId();

        // Inserted at the front because the walk goes from the child toward the root.
        paths.add(0, path);
        if (run) {
          // Once the structure is reached, run is false and the loop ends after adding the root
          // anchor.
          accessory = (Accessory) m2;
        }
      }
    }

    // m is the part's direct parent: the structure or the accessory found above.
    final BaseTarget baseTarget = (BaseTarget) m.targets(targetType).get(location.compatibility().targetId);
    if (baseTarget == null) {
      throw new IllegalArgumentException(
          "Cannot find target " + location.compatibility().targetId + " on " + m);
    }

    final StringBuilder buffer = new StringBuilder(150);
    Joiner.on('|').appendTo(buffer, paths);
    // The separator is added only when at least one anchor name precedes the target.
    if (buffer.length() > 0) {
      buffer.append('|');
    }

    if (targetType.equals(Modifiable.ModifiableType.ACCESSORIES)) {
      buffer.append(((AssemblyLocation) baseTarget).internalId());
    } else {
      // Non-accessory targets are read as Zone, and only the first material id is used.
      buffer.append(((Zone) baseTarget).materialIds().get(0));
    }

    return buffer.toString();
  }

  /**
   * equals implementation. Does not include the structure.
   *
   * @param arg The arg
   * @return True if equals
   */
  @Override
  public boolean equals(final Object arg) {
    boolean equals = false;
    // The exact class check means no subclass instance is ever equal to a Configuration.
    if (arg != null && arg.getClass() == Configuration.class) {
      final Configuration c = (Configuration) arg;
      // Identity fields are compared first, then the content through isSimilarTo.
      equals =
          Comparisons.equal(id, (c.id))
              && Comparisons.equal(creation_date, c.creation_date)
              && Comparisons.equal(furnitureTransformations, c.furnitureTransformations)
              && isSimilarTo(c);
    }
    return equals;
  }

  /**
   * Ignores id, date and transformations. Instance states are compared only for parents that hold
   * a shade in this configuration. Their keys come from this side's shades, which match the other
   * side's once the shade maps are equal.
   */
  public boolean isSimilarTo(final Configuration c) {
    boolean equals =
        Comparisons.equal(furniture, c.furniture)
            && Comparisons.equal(parametricInformation, c.parametricInformation)
            && Comparisons.equal(shades, c.shades)
            && Comparisons.equal(accessories, c.accessories);

    if (equals) {
      for (final PartInstance part : shades.keySet()) {
        if (!Comparisons.equal(
            instanceStates.get(part.location().parentId),
            c.instanceStates.get(part.location().parentId))) {
          equals = false;
          break;
        }
      }
    }

    return equals
        && Comparisons.equal(themeInstance.theme(), c.themeInstance.theme())
        && Comparisons.equal(assemblyThemeInstance.theme(), c.assemblyThemeInstance.theme());
  }

  @Override
  public int hashCode() {
    // Only what equals compares: instance states are left out, and the theme instances count
    // through their theme.
    return Comparisons.hash(
        Comparisons.hash(
            Comparisons.hash(
                Comparisons.hash(
                    Comparisons.hash(
                        Comparisons.hash(
                            Comparisons.hash(
                                Comparisons.hash(
                                    Comparisons.hash(0, id),
                                    creation_date),
                                furnitureTransformations),
                            furniture),
                        parametricInformation),
                    accessories),
                shades),
            themeInstance.theme()),
        assemblyThemeInstance.theme());
  }

  @Override
  public int compareTo(final Configuration configuration) {
    // Orders by creation date, then by id. Configurations that differ only in content compare as 0
    // while not being equal.
    int compare = Comparisons.compareNullable(creation_date, configuration.creation_date);

    if (compare == 0) {
      compare = Comparisons.compareNullable(id, configuration.id);
    }

    return compare;
  }
}
