package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.database.queries.AccessoryQuery;
import com.talrerel.osmose.core.data.loading.BatchLoader;
import com.talrerel.osmose.core.data.loading.FillMode;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.BaseThemeInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyMaleLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTags;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.function.Transform;

import io.reactivex.FlowableEmitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accessory specific cache to load accessory objects.
 */
public final class AccessoryLoader extends AbstractCache {

  /**
   * Simple constructor.
   *
   * @param context database context
   */
  public AccessoryLoader(CacheContext context) {
    super(context);
  }

  /**
   * Returns the query wrapper for the accessory domain.
   *
   * @return accessory query of the database
   */
  private AccessoryQuery session() {
    return context.database.queries().accessoryQuery();
  }

  /**
   * Checks the accessibility of an accessory by its ID.
   *
   * @param id accessory ID
   * @return true if the accessory exists in database, false otherwise
   */
  public boolean exists(final long id) {
    // This only checks whether a row exists; no accessory is built. The result is closed even if
    // moveToNext throws.
    final QueryResult query = session().findById(id);
    try {
      return query.moveToNext();
    } finally {
      query.close();
    }
  }

  /**
   * Loads an accessory by its ID.
   *
   * @param configuration configuration to read data for
   * @param id accessory ID
   * @return optional matching accessory
   */
  public Optional<Accessory> findAccessory(final Configuration configuration, final long id) {
    final Optional<Accessory> missing = Optional.absent();
    // This is an id-only lookup with no location or compatibility, and the new-system flag is
    // false, so the legacy relationship form is always read.
    final QueryResult query =
        session()
            .find(
                Optional.absent(),
                configuration,
                Optional.absent(),
                Optional.absent(),
                Optional.of(id),
                false,
                false,
                configuration.furniture().catalog().sorting().accessories);
    try {
      // Only the first row is read. The relationship gets level -1 with no parent and no suffix.
      return query.moveToNext()
          ? Optional.of(
              readAccessory(
                  query,
                  configuration,
                  Optional.absent(),
                  -1L,
                  Optional.absent(),
                  new Accessory.AccessoryTempData(),
                  false))
          : missing;
    } finally {
      query.close();
    }
  }

  /**
   * Loads an accessory inside configuration at the given location.
   *
   * @param configuration configuration to read data for
   * @param id accessory whose data to load
   * @param location location at which the accessory data should be retrieved
   * @param compatibility compatibility target of accessory
   * @return optional instance of matching accessory
   */
  public Optional<Accessory> findAccessoryAt(
      final Configuration configuration,
      final long id,
      final Optional<Long> parentAccessoryId,
      final PartInstance.PartLocation location,
      final PartInstance.PartCompatibility compatibility) {
    final Optional<Accessory> missing = Optional.absent();
    // A compatibility with a negative container or target id is not forwarded. The query and
    // usesNewSystemAt receive Optional.absent() in its place.
    final Optional<PartInstance.PartCompatibility> actualCompatibility =
        compatibility.containerId < 0 || compatibility.targetId < 0
            ? Optional.absent()
            : Optional.of(compatibility);
    // The same flag goes to both the query and readAccessory, so each row is interpreted the way
    // it was selected.
    final boolean usesNewVersion =
        usesNewSystemAt(
            configuration, Optional.of(location), actualCompatibility);
    final QueryResult query =
        session()
            .find(
                Optional.of(id),
                configuration,
                Optional.of(location),
                actualCompatibility,
                Optional.absent(),
                false,
                usesNewVersion,
                configuration.furniture().catalog().sorting().accessories);
    try {
      // Only the first row is used. Level and suffix come from the requested location rather than
      // from the row.
      return query.moveToNext()
          ? Optional.of(
              readAccessory(
                  query,
                  configuration,
                  parentAccessoryId,
                  location.level,
                  location.firstTargetAsAnchor().suffix(),
                  new Accessory.AccessoryTempData(),
                  usesNewVersion))
          : missing;
    } finally {
      query.close();
    }
  }

  /**
   * Loads the accessories associated to a configuration.
   *
   * @param configuration configuration to read data for
   * @return all accessories and children for configuration
   */
  public List<Accessory> loadAccessories(final Configuration configuration) {
    // This flag chooses between the configurable tree loader and the legacy flat list that is
    // rebuilt into a tree.
    final boolean useNewSystem = configuration.furniture().accessoryConfig().useNewSystem;
    final List<Accessory> results;
    if (useNewSystem) {
      results = loadConfigurableAccessories(configuration);
    } else {
      /*
       * Otherwise we use legacy accessories system to load root attached accessories.
       */
      // Loads flat list of all possible accessories.
      final QueryResult query =
          session()
              .find(
                  Optional.absent(),
                  configuration,
                  Optional.absent(),
                  Optional.absent(),
                  Optional.absent(),
                  true,
                  useNewSystem,
                  configuration.furniture().catalog().sorting().accessories);
      final List<Accessory> rootAccessories = new ArrayList<>();
      try {
        // Reads the rows through a batch loader of size 150.
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        // Rows are read 150 at a time. A single AccessoryTempData instance is passed for every
        // row.
        final BatchLoader loader = BatchLoader.create(150);
        loader.cursor = query;
        loader.rowMapper = RootAccessoryReader.create(this, configuration, data, useNewSystem);
        rootAccessories.addAll(loader.load());
      } finally {
        // The query is closed before construction data loads, because that step runs its own
        // query.
        query.close();
      }
      // Loads accessory construction data.
      fillConstructionData(rootAccessories, configuration.furniture().catalog());
      // Relocates children to be attached to root at the right level.
      results = new ArrayList<>();
      // Roots are accessories whose parentId is -1 and they get level 1. Anything not linked to a
      // root is dropped.
      relocateChildren(rootAccessories, results, -1L, 0L);
    }
    return results;
  }

  /**
   * Reads accessory information from query result during loading operation.
   *
   * @param loader calling loader
   * @param configuration configuration to read data for
   * @param data temporary accessory information
   * @param useNewSystem whether accessories are loaded with the new system
   * @param resultSet raw query data
   * @return accessory instance from database row
   */
  static Accessory loadAccessory(
      final AccessoryLoader loader,
      final Configuration configuration,
      final Accessory.AccessoryTempData data,
      final boolean useNewSystem,
      final QueryResult resultSet) {
    // The flat listing reads every row with level -1 and no suffix. relocateChildren sets the real
    // level afterwards.
    return readAccessory(
        resultSet,
        configuration,
        Optional.absent(),
        -1L,
        Optional.absent(),
        data,
        useNewSystem);
  }

  /**
   * Loads accessories associated to an accessory from a configuration, including its children.
   *
   * @param configuration configuration to read data for
   * @param parent parent accessory of which to load children
   * @param compatibleIds location ids to exclude on the parent's own anchor, if any
   * @return all other accessories associated to given accessory
   */
  public List<Accessory> loadRelatedAccessories(
      final Configuration configuration, final Accessory parent, final List<Long> compatibleIds) {
    final boolean useNewSystem = configuration.furniture().accessoryConfig().useNewSystem;
    final List<Accessory> results;
    if (useNewSystem) {
      // Tries to push the parent at all potential locations.
      final List<PartInstance> potentialInstances =
          computePartInstances(configuration, parent, compatibleIds, false);
      final List<Accessory> children = Lists.newArrayList();
      for (final PartInstance instance : potentialInstances) {
        final Optional<Accessory> result =
            findAccessoryAt(
                configuration,
                parent.id(),
                Optional.absent(),
                instance.location(),
                instance.compatibility());
        if (result.isPresent()) {
          children.add(result.get());
        }
      }
      // Loads accessory construction data.
      fillConstructionData(children, configuration.furniture().catalog());
      results = Lists.newArrayList(children);
      // Loads and relocates the children of every loaded accessory and of the parent.
      final List<Accessory> pending = Lists.newArrayList(children);
      pending.add(parent);
      for (Accessory accessory : pending) {
        // This loads children, including those chosen in the configuration. Only those whose
        // parentId is this accessory's relationship id are relocated; the rest are discarded.
        final List<Accessory> accessoriesOnTarget =
            loadForAccessories(configuration, Lists.newArrayList(new Accessory[] {accessory}), false);
        relocateChildren(
            accessoriesOnTarget,
            results,
            accessory.relationship().id(),
            accessory.relationship().location().level);
      }
    } else {
      // Loads all potential accessories to test compatibility with the given parent.
      final QueryResult query =
          session()
              .find(
                  Optional.absent(),
                  configuration,
                  Optional.absent(),
                  Optional.absent(),
                  Optional.absent(),
                  true,
                  useNewSystem,
                  configuration.furniture().catalog().sorting().accessories);
      results = new ArrayList<>();
      try {
        // Reads the rows through a batch loader of size 150.
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        final BatchLoader loader = BatchLoader.create(150);
        loader.cursor = query;
        loader.rowMapper = RelatedAccessoryReader.create(this, configuration, data, useNewSystem);
        // Directly relocate children at proper level under given parent.
        relocateChildren(
            loader.load(),
            results,
            parent.relationship().id(),
            parent.relationship().location().level);
      } finally {
        query.close();
      }
    }
    return results;
  }

  /**
   * Reads accessory information from query result while loading related accessories.
   *
   * @param loader calling loader
   * @param configuration configuration to read data for
   * @param data temporary accessory information
   * @param useNewSystem whether accessories are loaded with the new system
   * @param resultSet raw query data
   * @return accessory instance from database row
   */
  static Accessory loadRelatedAccessory(
      final AccessoryLoader loader,
      final Configuration configuration,
      final Accessory.AccessoryTempData data,
      final boolean useNewSystem,
      final QueryResult resultSet) {
    return readAccessory(
        resultSet,
        configuration,
        Optional.absent(),
        -1L,
        Optional.absent(),
        data,
        useNewSystem);
  }

  /**
   * Relocates children under the given parent.
   *
   * @param sources sources accessories in current instance state
   * @param resultAccessories result accessories in final expected state
   * @param parent id of the parent of which we want to define children and relocate the tree
   *     starting at proper index
   * @param level level of the parent
   */
  public void relocateChildren(
      final Collection<Accessory> sources,
      final Collection<Accessory> resultAccessories,
      final long parent,
      final long level) {
    // Walks the tree one level at a time. Every accessory whose location parentId equals parent is
    // moved from sources into resultAccessories, and only then are its own children searched.
    // Example: with parent -1 and level 0, roots get level 1 and their children get level 2.
    // sources must support removal through its iterator.
    final Iterator<Accessory> accessories = sources.iterator();
    final List<Long> processed = Lists.newArrayList();
    final long childLevel = level + 1;
    while (accessories.hasNext()) {
      final Accessory accessory = accessories.next();
      // Only accessories that have given parent id as parent can be relocated.
      if (accessory.relationship().location().parentId == parent) {
        // The level is overwritten on the same Accessory object, so the caller's instances are
        // changed in place.
        accessory.relationship().overrideLocationLevelWith(childLevel);
        resultAccessories.add(accessory);
        // Removing each match from sources means every accessory is placed at most once. Recursion
        // only follows ids taken from removed accessories, so the depth never exceeds the size of
        // sources. Accessories never reached stay behind in sources and are left out of the
        // result.
        accessories.remove();
        // Keep track of processed nodes for future level.
        processed.add(accessory.relationship().id());
      }
    }
    // Perform recursion at next level, children must have been resolved at previous level.
    for (Long child : processed) {
      relocateChildren(sources, resultAccessories, child, childLevel);
    }
  }

  /**
   * Loads the complete accessory tree of a configurable furniture, starting from the accessories
   * set by the theme on the structure targets.
   *
   * @param configuration configuration to read data for
   * @return flattened list of accessories
   */
  public List<Accessory> loadConfigurableAccessories(final Configuration configuration) {
    final List<Accessory> results = Lists.newArrayList();
    // Non-configurable furniture yields an empty list.
    if (configuration.furniture().accessoryConfig().isConfigurable) {
      final List<Accessory> structureAccessories = Lists.newArrayList();
      // Loads accessories set by the theme on structure targets.
      if (configuration.structure() != null
          && configuration.furniture().accessoryConfig().isConfigurable) {
        final List<Optional<String>> suffixes = Lists.newArrayList();
        // Resolves all possible accessory targets from structure.
        final List<AssemblyLocation> locations =
            configuration.structure().allTargets(Modifiable.ModifiableType.ACCESSORIES);
        for (AssemblyLocation location : locations) {
          final Optional<BaseThemeInstance.ThemeItem> theme =
              configuration.assemblyThemeInstance().itemOnTarget(location.id());
          // Targets without a theme item add nothing.
          if (theme.isPresent()) {
            // Gets all suffixes for target location.
            suffixes.clear();
            // Only consider suffixes for parametric systems with an incremental anchor id.
            if (configuration.hasParametricInformation()
                && theme.get().hasIncrementalAnchorId()) {
              for (final String suffix :
                  configuration.parametricInformation().suffixesForTargets()) {
                suffixes.add(Optional.of(suffix));
              }
            } else {
              suffixes.add(Optional.absent());
            }
            // Creates theme accessory at all possible suffixes (if multiple).
            for (final Optional<String> suffix : suffixes) {
              // Structure accessories are roots, at level 1 with parent -1.
              final Optional<Accessory> result =
                  findAccessoryAt(
                      configuration,
                      theme.get().id(),
                      Optional.absent(),
                      new PartInstance.PartLocation(
                          1L,
                          -1L,
                          PartInstance.PartTarget.fromAsList(location.internalId(), suffix)),
                      new PartInstance.PartCompatibility(
                          configuration.furniture().assemblyId().get(),
                          location.id()));
              if (result.isPresent()) {
                structureAccessories.add(result.get());
              }
            }
          }
        }
      }
      // Loads construction data of structure accessories.
      fillConstructionData(structureAccessories, configuration.furniture().catalog());
      for (Accessory accessory : structureAccessories) {
        results.add(accessory);
      }
      // Loads children of structure accessories and of accessories attached in configuration.
      final List<Accessory> accessories = Lists.newArrayList(results);
      for (final Map.Entry<?, Accessory> attachedAccessory :
          configuration.accessories().entrySet()) {
        accessories.add(attachedAccessory.getValue());
      }
      // Accessories attached in the configuration are not added themselves, only their loaded
      // descendants.
      results.addAll(loadForAccessories(configuration, accessories, true));
    }
    return results;
  }

  /**
   * This loads the full set of children for a set of accessories.
   *
   * @param configuration configuration to read data for
   * @param accessories accessories to load children for
   * @param assemble true to skip the accessories attached in configuration and only load theme
   *     items
   * @return list of loaded children
   */
  private List<Accessory> loadForAccessories(
      final Configuration configuration,
      final Collection<Accessory> accessories,
      final boolean assemble) {
    // Each accessory is paired with its own relationship id, which becomes the anchor id for its
    // children.
    final Collection<Pair<Accessory, Long>> children = Lists.newArrayListWithCapacity(accessories.size());
    for (final Accessory accessory : accessories) {
      children.add(new Pair<>(accessory, accessory.relationship().id()));
    }
    return loadAccessoryChildren(configuration, children, assemble, true);
  }

  /**
   * Lists every location where the parent would be auto-applied: on the structure (anchor -1,
   * level 0) and on each accessory attached in the configuration. The list is empty unless the
   * parent's target is applied everywhere.
   */
  public static List<PartInstance> computePartInstances(
      final Configuration configuration,
      final Accessory parent,
      final List<Long> compatibleIds,
      boolean useAll) {
    final List<PartInstance> result = new ArrayList<PartInstance>();
    final Optional<AssemblyLocation> parentMaleLocation = parent.parentTarget();
    if (parentMaleLocation.isPresent()) {
      // Resolves all possible locations for that slot.
      final AssemblyLocation location = parentMaleLocation.get();
      if (location != null && location.autoApplyEverywhere()) {
        // Computes all automated instances of that part inside the whole system.
        final Modifiable structure = configuration.structure();
        result.addAll(
            computeLocationInstances(
                parent,
                location,
                structure,
                -1L,
                0L,
                compatibleIds,
                useAll));
        // Computes all automated instances of that part inside accessory children.
        final Collection<Accessory> accessories = configuration.accessories().values();
        for (final Accessory anchor : accessories) {
          result.addAll(
              computeLocationInstances(
                  parent,
                  location,
                  anchor,
                  anchor.relationship().id(),
                  anchor.relationship().location().level,
                  compatibleIds,
                  useAll));
        }
      }
    }
    return result;
  }

  /**
   * Computes the part instances of the given accessory on the compatible locations of an anchor.
   *
   * @param parent accessory to push at various locations
   * @param parentLocation parent accessory slot on accessory
   * @param anchor anchor inside assembly tree
   * @param anchorId unique database ID of given anchor
   * @param anchorLevel exact depth integer of anchor in tree
   * @param compatibleIds location ids to exclude when the anchor is the accessory's own parent
   * @param useAll true to also add all compatible locations
   * @return list of part instances that resolve compatible automatic locations for that parent
   */
  private static List<PartInstance> computeLocationInstances(
      final Accessory parent,
      final AssemblyLocation parentLocation,
      final Modifiable anchor,
      final long anchorId,
      final long anchorLevel,
      final List<Long> compatibleIds,
      final boolean useAll) {
    // Only on the accessory's own parent are its current location and the given ids excluded.
    final boolean isChild = parent.relationship().location().parentId == anchorId;
    // Compute all accessory locations on the given anchor item.
    final Collection<AssemblyLocation> compatibleLocations =
        anchor.overridableTargets(Modifiable.ModifiableType.ACCESSORIES);
    // On the accessory's own parent, remove its location and the given ids.
    if (isChild) {
      compatibleLocations.remove(parentLocation);
      if (!compatibleIds.isEmpty()) {
        final Iterator<AssemblyLocation> iterator = compatibleLocations.iterator();
        while (iterator.hasNext()) {
          final AssemblyLocation next = iterator.next();
          if (compatibleIds.contains(next.id())) {
            iterator.remove();
          }
        }
      }
    }
    // Only retain locations applied everywhere.
    final Set<AssemblyLocation> axialLocations = Sets.newHashSetWithExpectedSize(1);
    final List<AssemblyLocation> bestCompatible =
        parent.bestCompatibleLocations(
            compatibleLocations, Optional.of(parentLocation), true);
    for (final AssemblyLocation location : bestCompatible) {
      if (location.autoApplyEverywhere()) {
        axialLocations.add(location);
      }
    }
    // useAll adds every compatible location, whether or not it is applied everywhere.
    if (useAll) {
      axialLocations.addAll(parent.allCompatibleLocations(compatibleLocations));
    }
    // Transforms locations into part instances that are ready to be loaded.
    final List<PartInstance> instances = Lists.newArrayListWithCapacity(axialLocations.size());
    for (final AssemblyLocation compatibleLocation : axialLocations) {
      instances.add(
          PartInstance.from(
              Optional.absent(),
              new PartInstance.PartLocation(
                  anchorLevel + 1L,
                  anchorId,
                  PartInstance.PartTarget.fromAsList(
                      compatibleLocation.internalId(), Optional.absent())),
              new PartInstance.PartCompatibility(
                  parent.configuration().furniture().assemblyId().get(),
                  compatibleLocation.id())));
    }
    return instances;
  }

  /**
   * This loads the full set of children for a set of anchors. Anchors are resolved at each depth
   * level and an anchor is not resolved twice for a given location.
   *
   * @param configuration configuration to read data for
   * @param anchors accessories for which we want to load all children
   * @param assemble true to skip the accessories attached in configuration and only load theme
   *     items
   * @param scanAll if system should attempt to seek for all possible locations
   * @return list of children
   */
  private List<Accessory> loadAccessoryChildren(
      final Configuration configuration,
      final Collection<Pair<Accessory, Long>> anchors,
      final boolean assemble,
      final boolean scanAll) {
    final List<Pair<Accessory, Long>> children = Lists.newArrayList();
    if (configuration.furniture().accessoryConfig().isConfigurable) {
      final Set<Accessory> pending = Sets.newHashSet();
      // Iterates through all anchors for the current level of processing.
      for (final Pair<Accessory, Long> anchor : anchors) {
        pending.clear();
        final Accessory anchorAccessory = anchor.first;
        final long anchorId = anchor.second;
        // Compute available locations indexed by IDs in the accessory.
        final Map<Long, AssemblyLocation> availableLocations = Maps.newHashMap();
        final List<AssemblyLocation> availableFemaleLocations =
            anchorAccessory.allTargets(Modifiable.ModifiableType.ACCESSORIES);
        for (AssemblyLocation anchorLocation : availableFemaleLocations) {
          availableLocations.put(anchorLocation.id(), anchorLocation);
        }
        // Retrieve all attached accessories for that anchor if necessary.
        if (!assemble) {
          final Collection<Accessory> chosenAccessories =
              configuration.accessoriesOnParent(anchorId);
          for (final Accessory accessory : chosenAccessories) {
            final long femaleLocationId = accessory.relationship().compatibility().targetId;
            // A chosen accessory whose target is not free on this anchor, or whose lookup fails,
            // is retried below on another free location.
            if (availableLocations.containsKey(femaleLocationId)) {
              // Loads the accessory on its chosen location.
              final Optional<Accessory> loadResult =
                  findAccessoryAt(
                      configuration,
                      accessory.id(),
                      Optional.absent(),
                      new PartInstance.PartLocation(
                          anchorAccessory.relationship().location().level + 1,
                          anchorAccessory.relationship().id(),
                          accessory.relationship().location().targets),
                      new PartInstance.PartCompatibility(
                          configuration.furniture().assemblyId().get(),
                          femaleLocationId));
              if (loadResult.isPresent()) {
                availableLocations.remove(femaleLocationId);
                // The pair keeps the configuration's own relationship id, not the loaded one, so
                // the next level looks up chosen accessories under the same id the configuration
                // uses.
                children.add(new Pair<>(loadResult.get(), accessory.relationship().id()));
              } else {
                pending.add(accessory);
              }
            } else {
              pending.add(accessory);
            }
          }
          // Resolve loading for pending accessories on their best compatible free location.
          if (scanAll) {
            for (final Accessory accessory : pending) {
              final List<AssemblyLocation> locations =
                  accessory.bestCompatibleLocations(
                      availableLocations.values(), accessory.parentTarget(), scanAll);
              if (!locations.isEmpty()) {
                // Only the first best location is tried. If that lookup fails, the pending
                // accessory is not placed at all.
                final AssemblyLocation location = locations.get(0);
                final Optional<Accessory> loadResult =
                    findAccessoryAt(
                        configuration,
                        accessory.id(),
                        Optional.absent(),
                        new PartInstance.PartLocation(
                            anchorAccessory.relationship().location().level + 1,
                            anchorAccessory.relationship().id(),
                            accessory.relationship().location().targets),
                        new PartInstance.PartCompatibility(
                            configuration.furniture().assemblyId().get(),
                            location.id()));
                if (loadResult.isPresent()) {
                  availableLocations.remove(location.id());
                  children.add(new Pair<>(loadResult.get(), accessory.relationship().id()));
                }
              }
            }
          }
        }
        // Loads the theme items set on the remaining free locations.
        for (final AssemblyLocation location : availableLocations.values()) {
          final Optional<Long> itemId =
              configuration.assemblyThemeInstance().itemIdOnTarget(location.id());
          if (itemId.isPresent()) {
            final Optional<Accessory> result =
                findAccessoryAt(
                    configuration,
                    itemId.get(),
                    Optional.absent(),
                    new PartInstance.PartLocation(
                        anchorAccessory.relationship().location().level + 1,
                        anchorAccessory.relationship().id(),
                        PartInstance.PartTarget.fromAsList(
                            location.internalId(), Optional.absent())),
                    new PartInstance.PartCompatibility(
                        configuration.furniture().assemblyId().get(),
                        location.id()));
            if (result.isPresent()) {
              // Theme items carry no configuration relationship, so the loaded accessory's
              // relationship id becomes the anchor id for the next level.
              children.add(new Pair<>(result.get(), result.get().relationship().id()));
            }
          }
        }
      }
    }
    // Recursively load children of children and merge into final result.
    final List<Accessory> accessories = Lists.newArrayListWithCapacity(children.size());
    for (final Pair<Accessory, Long> result : children) {
      accessories.add(result.first);
    }
    // Each level gets construction data before its children are searched, and the recursion ends
    // at the first level that yields no children.
    if (!children.isEmpty()) {
      fillConstructionData(accessories, configuration.furniture().catalog());
      accessories.addAll(loadAccessoryChildren(configuration, children, assemble, scanAll));
    }
    return accessories;
  }

  /**
   * Loads accessories at the given location and compatibility and emits them to the given
   * emitter.
   *
   * @param loader loader to load accessories with
   * @param configuration configuration to read data for
   * @param location part location of which we expect to load data for
   * @param compatibility compatibility target of accessory
   * @param emitter emitter receiving the loaded accessories
   */
  public static void emitAccessoriesAt(
      final AccessoryLoader loader,
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final PartInstance.PartCompatibility compatibility,
      final FlowableEmitter emitter) {
    final FillMode mode = FillMode.ALL;
    // The emitter receives the accessories, and the returned list is discarded.
    loader.loadAccessoriesWithCallback(configuration, location, compatibility, Optional.of(emitter));
  }

  /**
   * Loads accessories inside configuration at the given location.
   *
   * @param configuration configuration to read data for
   * @param location location at which the accessory data should be retrieved
   * @param compatibility compatibility target of accessory
   * @return list of found accessories
   */
  public List<Accessory> loadAccessoriesAt(
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final PartInstance.PartCompatibility compatibility) {
    return loadAccessoriesWithCallback(
        configuration, location, compatibility, Optional.absent());
  }

  /**
   * Loads accessories inside configuration at the given location.
   *
   * @param configuration configuration to read data for
   * @param location location at which the accessory data should be retrieved
   * @param compatibility compatibility target of accessory
   * @param callback optional emitter receiving the loaded accessories and errors
   * @return list of found accessories, empty when they are emitted to the callback
   */
  private List<Accessory> loadAccessoriesWithCallback(
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final PartInstance.PartCompatibility compatibility,
      final Optional<FlowableEmitter<? super Accessory>> callback) {
    // This is the list returned when no batch is read or when loading throws with a callback.
    final ArrayList<Accessory> errors = Lists.newArrayList();
    final boolean usesNewVersion =
        usesNewSystemAt(
            configuration,
            Optional.of(location),
            Optional.of(compatibility));
    final QueryResult query =
        session()
            .find(
                Optional.absent(),
                configuration,
                Optional.of(location),
                Optional.of(compatibility),
                Optional.absent(),
                false,
                usesNewVersion,
                configuration.furniture().catalog().sorting().accessories);
    try {
      List<Accessory> results = errors;
      try {
        final Accessory.AccessoryTempData data = new Accessory.AccessoryTempData();
        final Catalog catalog = configuration.furniture().catalog();
        final BatchLoader loader = BatchLoader.create(150);
        // Each batch goes through fillAll with every fill flag before it is emitted or returned.
        loader.detailsFiller = (Transform<List>) batch -> fillAll(batch, catalog, FillMode.ALL);
        loader.cursor = query;
        loader.rowMapper =
            LocatedAccessoryReader.create(this, configuration, location, data, usesNewVersion);
        // On the callback branch, results stays the initial empty list and accessories go only to
        // the emitter.
        if (callback.isPresent()) {
          loader.emitter = callback.get();
          loader.load();
        } else {
          results = loader.load();
        }
        if (callback.isPresent() && !callback.get().isCancelled()) {
          callback.get().onComplete();
        }
      } catch (Exception e) {
        if (callback.isPresent()) {
          callback.get().onError(e);
        } else if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        } else {
          throw new RuntimeException(e);
        }
      }
      return results;
    } finally {
      query.close();
    }
  }

  /**
   * Loads an accessory instance inside configuration at the given location.
   *
   * @param loader calling loader
   * @param configuration configuration to read data for
   * @param location location at which the accessory data should be retrieved
   * @param data temporary accessory information
   * @param useNewSystem whether accessories are loaded with the new system
   * @param resultSet raw query data
   * @return accessory read from the row
   */
  static Accessory loadOneAccessory(
      final AccessoryLoader loader,
      final Configuration configuration,
      final PartInstance.PartLocation location,
      final Accessory.AccessoryTempData data,
      final boolean useNewSystem,
      final QueryResult resultSet) {
    // Level and suffix come from the requested location, which is shared by every row of the
    // query.
    return readAccessory(
        resultSet,
        configuration,
        Optional.absent(),
        location.level,
        location.firstTargetAsAnchor().suffix(),
        data,
        useNewSystem);
  }

  /**
   * Reads an accessory specific to a configuration from a database row.
   *
   * @param resultSet database row from which data should be read
   * @param configuration configuration to read data for
   * @param parentAccessoryId optional parent id of the relationship
   * @param accessoryLevel depth level of the accessory
   * @param accessorySuffix optional suffix of the accessory target
   * @param data temporary child accessory information
   * @param useNewSystem whether accessories are loaded with the new system
   * @return accessory read on parameter result set
   */
  private static Accessory readAccessory(
      final QueryResult resultSet,
      final Configuration configuration,
      final Optional<Long> parentAccessoryId,
      final long accessoryLevel,
      final Optional<String> accessorySuffix,
      final Accessory.AccessoryTempData data,
      final boolean useNewSystem) {
    // Columns 0 to 23 are read by position, so this order must match the columns selected by
    // AccessoryQuery. The same data object is overwritten on every call.
    data.id = resultSet.getLong(0);
    data.name = resultSet.getString(1);
    data.description = resultSet.getString(2);
    data.categoriesAsString = resultSet.getOptionalString(3);
    data.price = resultSet.getDecimal(4);
    data.catalogId = resultSet.getLong(5);
    data.reference = resultSet.getString(6);
    data.surface = BigDecimal.valueOf(resultSet.getDouble(7));
    data.shadeOpacityStyle = ShadeOpacityStyle.fromValue(resultSet.getString(8));
    data.shadeRotationStyle = ShadeRotationStyle.fromValue(resultSet.getString(9));
    data.hasIncrementalAnchorId = resultSet.getBoolean(10);
    data.x = BigDecimal.valueOf(resultSet.getDouble(11));
    data.y = BigDecimal.valueOf(resultSet.getDouble(12));
    data.z = BigDecimal.valueOf(resultSet.getDouble(13));
    data.volumeCheckerTempData.sizeX = BigDecimal.valueOf(resultSet.getDouble(14));
    data.volumeCheckerTempData.sizeY = BigDecimal.valueOf(resultSet.getDouble(15));
    data.volumeCheckerTempData.sizeZ = BigDecimal.valueOf(resultSet.getDouble(16));
    data.volumeCheckerTempData.offsetX = BigDecimal.valueOf(resultSet.getDouble(17));
    data.volumeCheckerTempData.offsetY = BigDecimal.valueOf(resultSet.getDouble(18));
    data.volumeCheckerTempData.offsetZ = BigDecimal.valueOf(resultSet.getDouble(19));
    data.position = resultSet.getLong(20);
    // Columns 21 to 23 only feed the relationship and are not stored as plain fields.
    final long locationId = resultSet.getLong(21);
    final long targetId = resultSet.getLong(22);
    final Optional<String> globalSuffix = resultSet.getOptionalString(23);
    // The new system builds a compatibility from the furniture's assembly id and the row's target
    // id. The legacy form keeps only the target id. Both combine the row's global suffix with the
    // caller's suffix.
    data.relationship =
      useNewSystem
        ? PartInstance.from(
            parentAccessoryId,
            new PartInstance.PartLocation(
              accessoryLevel,
              locationId,
              PartInstance.PartTarget.fromAsList(globalSuffix, accessorySuffix)),
            new PartInstance.PartCompatibility(
              configuration.furniture().assemblyId().get(),
              targetId))
        : PartInstance.oldAccessorySystem(
            targetId,
            new PartInstance.PartLocation(
              accessoryLevel,
              locationId,
              PartInstance.PartTarget.fromAsList(globalSuffix, accessorySuffix)));
    final Accessory result = new Accessory(data);
    result.linkTo(configuration);
    return result;
  }

  /**
   * Fill an accessory with all available data.
   *
   * @param accessories list of input accessories
   * @param catalog catalog of the accessories
   * @param mode fill mode for both geometry and accessory local information
   */
  public void fillAll(
      final Collection<Accessory> accessories, final Catalog catalog, final FillMode mode) {
    // The three flags are independent. Extra and object data come first, then construction data,
    // then options.
    if (mode.fillOther) {
      context.extraDataCache().fill(accessories);
      context.linkedData().fill(LinkedDataCache.ObjectType.ACCESSORY, accessories);
    }
    if (mode.fillConstructionData) {
      fillConstructionData(accessories, catalog);
    }
    if (mode.fillOptions) {
      context.optionCache().fill(accessories);
    }
  }

  /**
   * Loads the construction information for a list of given accessories.
   *
   * @param accessories list of accessories for which data should be loaded
   * @param catalog potential catalog to load data from
   */
  public void fillConstructionData(
            final Collection<Accessory> accessories, final Catalog catalog) {
        // Construction and assembly caches run first. Only accessories that still have no male
        // locations afterwards are queried here.
        context.constructionCache().fill(accessories, catalog);
        context.assemblyCache().fill(accessories, catalog);
        final AbstractCache assemblyCache = context.assemblyCache();
        final Map<Long, List<Accessory>> accessoriesIndexById =
                Maps.newHashMapWithExpectedSize(accessories.size());
        // Index all accessories without male locations by fileable id.
        for (final Accessory accessory : accessories) {
            if (accessory.getMaleLocations().isEmpty()) {
                // The second element of the fileable info is cast to Long. Any other type throws
                // ClassCastException, and null fails on unboxing. Accessories sharing a fileable
                // id share one bucket.
                final long accessoryId = (Long) accessory.getFileableInfo().second;
                List<Accessory> bucket = accessoriesIndexById.get(accessoryId);
                if (bucket == null) {
                    bucket = Lists.newArrayList();
                    accessoriesIndexById.put(accessoryId, bucket);
                }
                bucket.add(accessory);
            }
        }
        // Loads the male locations and pushes them into the bucket of their fileable id.
        if (!accessoriesIndexById.isEmpty()) {
            final QueryResult query =
                    assemblyCache.context.database.queries().maleLocationQuery()
                            .buildMaleLocationsQuery(
                                    FileableType.FILEABLE_TYPE_ACCESSORY,
                                    accessoriesIndexById.keySet());
            try {
                while (query.moveToNext()) {
                    // Column 2 holds the fileable id. Rows for ids that are not in the map are
                    // skipped.
                    final List<Accessory> bucket = accessoriesIndexById.get(query.getLong(2));
                    if (bucket != null) {
                        // One location instance is built per row and added to every accessory in
                        // the bucket.
                        final AssemblyMaleLocation location =
                                new AssemblyMaleLocation(
                                        query.getLong(0),
                                        AssemblyTags.tagsFromString(query.getString(1)));
                        for (final Accessory accessory : bucket) {
                            accessory.getMaleLocations().add(location);
                        }
                    }
                }
            } finally {
                query.close();
            }
        }
    }

  /**
   * Tells whether the new accessory system applies for the given location and compatibility.
   *
   * @param configuration configuration to read data for
   * @param location optional part location
   * @param compatibility optional part compatibility
   * @return true if the new system is used and both location and compatibility are present
   */
  private static boolean usesNewSystemAt(
      final Configuration configuration,
      final Optional<PartInstance.PartLocation> location,
      final Optional<PartInstance.PartCompatibility> compatibility) {
    // All three conditions must hold. A call with no location or no compatibility always reads the
    // legacy form.
    return configuration.furniture().accessoryConfig().useNewSystem
        && location.isPresent()
        && compatibility.isPresent();
  }
}
