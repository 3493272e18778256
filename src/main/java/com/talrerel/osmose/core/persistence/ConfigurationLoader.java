/*
 * Builds furniture configurations with their default parts, restores saved ones from database rows
 * or from lists of parts read from a project file, and enumerates accessory combinations and the
 * default items a part brings, pushing results to RxJava emitters. Every build path sets the
 * furniture first. When its structure id is positive, it then sets the structure and assembly
 * theme, then the accessories, and then, if the furniture's shade config is configurable, the
 * theme and the shades. Shades come last because their placement looks up accessories by instance
 * id. When restoring, a missing furniture gives absent and a missing part triggers a rebuild with
 * default parts. fillConfigurations fills details for many configurations in one batch, using one
 * catalog.
 */
package com.talrerel.osmose.core.persistence;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.database.dao.ConfigurationDao;
import com.talrerel.osmose.core.data.loading.FillMode;
import com.talrerel.osmose.core.cache.exception.FurnitureNotFoundException;
import com.talrerel.osmose.core.persistence.utils.DateFormats;
import com.talrerel.osmose.core.cache.AccessoryLoader;
import com.talrerel.osmose.core.cache.AccessoryPriceLoader;
import com.talrerel.osmose.core.cache.loader.StructureLoader;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.BaseThemeInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;
import com.talrerel.osmose.core.model.objects.server.BaseTheme;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.e.geometry.Vector3f;

import io.reactivex.FlowableEmitter;

import java.sql.SQLDataException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Loads, builds and saves configurations. */
public final class ConfigurationLoader extends AbstractCache {

  /**
   * Keeps the shared cache context, through which every loader, theme loader and the database are
   * reached by the methods below.
   */
  public ConfigurationLoader(final CacheContext context) {
    super(context);
  }

  final ConfigurationDao getDao() {
    // Looked up through the context's data source on each call rather than kept in a field.
    return context.database.dataSource().configurationDao();
  }

  /** Emits a configuration built with the default parts of the given furniture. */
  public static void emitConfiguration(
      final ConfigurationLoader loader,
      final long furnitureId,
      final Optional<ParametricInformation> parametricInformation,
      final FlowableEmitter emitter) {
    // Emits at most one configuration and then completes. When the subscriber has already
    // cancelled, nothing is built or sent, not even onComplete. Any failure of the build,
    // FurnitureNotFoundException included, goes to onError.
    try {
      if (!emitter.isCancelled()) {
        // The true flag asks buildConfiguration for the default accessories and shades. The build
        // runs only after the cancellation check, so a cancelled subscriber costs no loading work.
        emitter.onNext(loader.buildConfiguration(furnitureId, parametricInformation, true));
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * Builds a configuration of the given furniture with its default parts.
   *
   * @param id furniture id
   * @return The complete configuration
   */
  private Configuration loadConfiguration(
      final long id, final Optional<ParametricInformation> parametricInformation) {
    // Used by both restore paths to replace a configuration whose saved parts can no longer be
    // found.
    return buildConfiguration(id, parametricInformation, true);
  }

  /** Emits every accessory combination of the given furniture. */
  public static void emitAccessoryCombinations(
      final ConfigurationLoader loader, final long furnitureId, final FlowableEmitter emitter) {
    try {
      // Built with false, so no default accessories or shades are stored. Each combination then
      // starts from the structure and its assembly theme alone, and the expansion adds accessories
      // on top.
      final Configuration configuration =
          loader.buildConfiguration(furnitureId, Optional.absent(), false);
      if (!emitter.isCancelled()) {
        // 50 is only an initial capacity; the list grows as the recursion adds copies.
        final List<Configuration> combinations = Lists.newArrayListWithCapacity(50);
        loader.expandAccessoryCombinations(configuration, combinations, 0);
        // All combinations are filled in one call, so their furnitures, structures, accessories
        // and shades are filled in batch with a single catalog when they share one.
        loader.fillConfigurations(combinations);
        for (final Configuration i : combinations) {
          // Checked before each item so a long list stops early. onComplete at the end is still
          // sent after a break.
          if (emitter.isCancelled()) {
            break;
          }
          emitter.onNext(i);
        }
      }
      // Reached also when the subscriber cancelled before the expansion, since only the emission
      // is guarded.
      emitter.onComplete();
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /** Collects copies of the configuration with accessories attached level by level. */
  private void expandAccessoryCombinations(
      final Configuration configuration,
      final List<Configuration> result,
      final int currentLevel) {
    // At each iteration, populate a Map<ModifiableObject, List<Accessory>> to iterate upon

    // 1. Add children of assembly, if any
    final Map<Pair<? extends Modifiable, AssemblyLocation>, List<Accessory>> targets = Maps.newHashMap();
    // Without an assembly no accessory hangs on the furniture: its bare configuration is the only
    // combination (below). The assembly id is the compatibility target for every lookup.
    if (configuration.furniture().assemblyId().isPresent()) {
      // Every target at every level uses the furniture's assembly id as the compatibility target,
      // paired with the id of the assembly location.
      final long assemblyId = configuration.furniture().assemblyId().get();
      // IF level == 0 we build the (children of the top) structure's assembly location map
      if (currentLevel == 0) {
        for (final AssemblyLocation assemblyLocation :
            configuration.structure().<AssemblyLocation>allTargets(Modifiable.ModifiableType.ACCESSORIES)) {
          final AccessoryLoader accessoryLoader = context.accessoryLoader();
          // The first argument is the level the new accessories will sit on, one below the
          // current. -1L as parent id marks the structure as parent, the same value the shade rows
          // use for the structure.
          final PartInstance.PartLocation partLocation =
              new PartInstance.PartLocation(
                  currentLevel + 1,
                  -1L,
                  PartInstance.PartTarget.fromAsList(assemblyLocation.internalId(), Optional.absent()));
          final PartInstance.PartCompatibility partCompatibility =
              new PartInstance.PartCompatibility(assemblyId, assemblyLocation.id());
          final FillMode fillMode = FillMode.CONSTRUCTION_ONLY;
          final List<Accessory> accessories =
              accessoryLoader.loadAccessoriesAt(configuration, partLocation, partCompatibility);
          // Keyed by owner and location, so two locations of the same owner stay separate targets.
          targets.put(new Pair<>(configuration.structure(), assemblyLocation), accessories);
        }
      } else { // ELSE it's an accessory relation id
        // 2. Add children of all accessories in current level
        for (final Accessory displayedAccessory : configuration.accessories().values()) {
          // Only accessories placed at exactly this level act as parents for the next one, so each
          // recursive call descends one level.
          if (displayedAccessory.relationship().location().level == currentLevel) {
            for (final AssemblyLocation location :
                displayedAccessory.<AssemblyLocation>allTargets(Modifiable.ModifiableType.ACCESSORIES)) {
              final AccessoryLoader accessoryLoader = context.accessoryLoader();
              // The parent id is the displayed accessory's relationship id, which links the
              // children to that instance.
              final PartInstance.PartLocation partLocation =
                  new PartInstance.PartLocation(
                      currentLevel + 1,
                      displayedAccessory.relationship().id(),
                      PartInstance.PartTarget.fromAsList(location.internalId(), Optional.absent()));
              final PartInstance.PartCompatibility partCompatibility =
                  new PartInstance.PartCompatibility(assemblyId, location.id());
              final FillMode fillMode = FillMode.CONSTRUCTION_ONLY;
              final List<Accessory> accessories =
                  accessoryLoader.loadAccessoriesAt(configuration, partLocation, partCompatibility);
              targets.put(new Pair<>(displayedAccessory, location), accessories);
            }
          }
        }
      }
      // 3. IF targets of any level are not empty, continue else we've had all.
      boolean allEmpty = true;
      for (List<Accessory> i : targets.values()) {
        // allEmpty stays true only while every list seen so far is empty. An empty map, when there
        // are no locations at this level, also counts as all empty and records a combination.
        allEmpty = i.isEmpty() ? allEmpty : false;
      }
      if (allEmpty) {
        // The configuration object itself keeps receiving accessories in later passes and deeper
        // calls, so the result records a copy taken at this point.
        result.add(configuration.copy());
      } else {
        // Each pass takes the first remaining accessory of every target, drops exhausted targets,
        // and recurses once. For example, with lists [A, B] and [C], pass one stores A and C,
        // removes the second target, and recurses. Pass two stores B, removes the first, and
        // recurses. The number of passes equals the longest list.
        while (!targets.isEmpty()) {
          final Iterator<Map.Entry<Pair<? extends Modifiable, AssemblyLocation>, List<Accessory>>>
              iterator = targets.entrySet().iterator();
          while (iterator.hasNext()) {
            final Map.Entry<Pair<? extends Modifiable, AssemblyLocation>, List<Accessory>> entry =
                iterator.next();
            if (!entry.getValue().isEmpty()) {
              // remove(0) consumes the lists returned by the accessory loader, which is what makes
              // the outer while loop terminate.
              configuration.storeDisplayedAccessory(entry.getValue().remove(0));
            }
            if (entry.getValue().isEmpty()) {
              iterator.remove();
            }
          }
          // The accessories just stored were requested at level currentLevel + 1, so the recursive
          // call looks for their children.
          this.expandAccessoryCombinations(configuration, result, currentLevel + 1);
        }
      }
    } else {
      // Furniture without an assembly id can carry no accessory, so its configuration as built is
      // the single combination.
      result.add(configuration.copy());
    }
  }

  /** Emits the default accessories and shades that come with the given part. */
  public static void emitDefaultItems(
      final ConfigurationLoader loader,
      final FurniturePart part,
      final Configuration configuration,
      final List parts,
      final FlowableEmitter emitter) {
    try {
      // Only accessory and shade parts are handled. Any other type throws, and the catch turns
      // that into onError.
      switch (part.partType()) {
        case accessory:
          {
            final Accessory accessory = (Accessory) part;
            final FillMode fillMode = FillMode.NO_OPTIONS;
            // The caller's raw parts list is handed to the loader to pick the accessories related
            // to this one.
            final List<Accessory> defaultAccessories =
                loader.context.accessoryLoader().loadRelatedAccessories(configuration, accessory, parts);
            // Filled with NO_OPTIONS against the furniture's catalog before any item is emitted.
            loader
                .context
                .accessoryLoader()
                .fillAll(defaultAccessories, configuration.furniture().catalog(), fillMode);
            for (final Accessory i : defaultAccessories) {
              if (emitter.isCancelled()) {
                break;
              }
              emitter.onNext(i);
            }
            // Shades are looked up only for furniture whose shade config is configurable;
            // otherwise only accessories are emitted.
            if (configuration.furniture().shadeConfig().isConfigurable) {
              // The chosen accessory is placed first, followed by its defaults. Their opacity and
              // rotation styles are written into the configuration's instance states before the
              // shades for all of them are looked up.
              final List<Accessory> shadedAccessories = Lists.newArrayList(new Accessory[] {accessory});
              shadedAccessories.addAll(defaultAccessories);
              applyAccessoryStyles(configuration, shadedAccessories);
              final List<Shade> defaultShades =
                  loader.context.accessoryPriceLoader().loadAccessoryShades(configuration, shadedAccessories);
              loader.context.accessoryPriceLoader().fillAll(defaultShades, fillMode, false);
              for (final Shade shade : defaultShades) {
                if (emitter.isCancelled()) {
                  break;
                }
                emitter.onNext(shade);
              }
            }
            break;
          }
        case shade:
          {
            final Shade shade = (Shade) part;
            final AccessoryPriceLoader priceLoader = loader.context.accessoryPriceLoader();
            final List shades = Lists.newArrayList();
            final Optional<?> parentTarget = shade.parentTarget();
            // A shade with no parent target emits nothing, and the emitter only completes.
            if (parentTarget.isPresent()) {
              final Zone zone = (Zone) parentTarget.get();
              final long id = zone.id();
              // Apply the shade on every part that targets the same zone
              if (zone != null && zone.autoApplyEverywhere()) {
                // The structure is checked by zone id among its shade targets, then each displayed
                // accessory the same way. A zone present on the structure and on two accessories
                // can therefore yield up to three shades.
                if (configuration.structure().targets(Modifiable.ModifiableType.SHADES).containsKey(id)) {
                  final Optional structureShade =
                      priceLoader.findStructureShade(configuration, zone, shade.id());
                  if (structureShade.isPresent()) {
                    shades.add(structureShade.get());
                  }
                }
                for (final Accessory accessory : configuration.accessories().values()) {
                  if (accessory.targets(Modifiable.ModifiableType.SHADES).containsKey(id)) {
                    final Optional accessoryShade =
                        priceLoader.findAccessoryShade(configuration, accessory, zone, shade.id());
                    if (accessoryShade.isPresent()) {
                      shades.add(accessoryShade.get());
                    }
                  }
                }
              }
            }
            if (!shades.isEmpty()) {
              // Filled with NO_OPTIONS and false before emitting, as the accessory case does for
              // its own shades.
              loader.context.accessoryPriceLoader().fillAll(shades, FillMode.NO_OPTIONS, false);
              for (final Shade i : (List<Shade>) shades) {
                if (emitter.isCancelled()) {
                  break;
                }
                emitter.onNext(i);
              }
            }
            break;
          }
        default:
          throw new IllegalArgumentException(
              "Unsupported part type for default item loading : " + part.partType());
      }
      // Unlike emitAccessoryCombinations, completion is skipped when the subscriber has cancelled.
      if (!emitter.isCancelled()) {
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  /**
   * Builds a exhaustive configuration.
   *
   * @param furnitureId : Furniture to build from
   * @param loadWithoutQuality : whether the default accessories and shades are loaded
   * @return complete configuration
   */
  private Configuration buildConfiguration(
      final long furnitureId,
      final Optional<ParametricInformation> parametricInformation,
      final boolean loadWithoutQuality) {
    final Configuration result = new Configuration();
    // 1) Parametric information
    result.setParametricInformation(parametricInformation);
    // 2) Furniture
    result.setFurniture(context.furnitureLoader().findById(furnitureId));
    // A missing furniture throws before anything else is set, which ends the emitter paths in
    // onError.
    if (result.furniture() == null) {
      throw new FurnitureNotFoundException("Cannot find furniture");
    } // IF something is wrong, just stop!
    // With no positive structure id, the configuration holds only furniture and parametric
    // information, and it is still filled below.
    if (result.furniture().getStructureId() > 0) {
      // 3) Structures of this Furniture
      result.setStructure(context.structureLoader().loadStructure(result.furniture()));
      // 3-b) Fill the construction data of the structure
      context
          .structureLoader()
          .fillConstructionData(
              Lists.newArrayList(result.structure()), result.furniture().catalog());
      /*
        4) Shade styles
      */
      final Structure structure = result.structure();
      // Instance state -1L is the structure's own state, the same id used as parent id for the
      // structure elsewhere. Its opacity and rotation flags follow the structure's styles.
      final InstanceState instanceState = result.instanceState(-1L);
      applyShadeStyles(
          instanceState,
          structure.shadeOpacityStyle(),
          structure.shadeRotationStyle());
      // 4) Depending on furniture, find assembly theme
      final Optional<AssemblyTheme> baseTheme =
          context.assemblyThemeLoader().findTheme(result);
      if (baseTheme.isPresent()) {
        result.assemblyThemeInstance().loadAtInitialization(baseTheme.get());
      }
      /*
      5) Accessories and shades
      */
      if (loadWithoutQuality) {
        // 5-a) Accessories
        final List<Accessory> displayedAccessories =
            context.accessoryLoader()
                .loadAccessories(result);
        // Styles are written into each accessory's instance state before the accessories are
        // stored.
        applyAccessoryStyles(result, displayedAccessories);
        // Display the accessories
        for (final Accessory i : displayedAccessories) {
          result.storeDisplayedAccessory(i);
        }
      }
      // 6) Load used theme and theme instance

      if (result.furniture().shadeConfig().isConfigurable) {
        // The theme is loaded only for configurable shade configs, and on this path whatever
        // accessories were stored above are already in place.
        final Optional<Theme> theme =
            context.themeLoader()
                .findTheme(result);
        if (theme.isPresent()) {
          result.themeInstance().loadAtInitialization(theme.get());
        }
      }
      if (loadWithoutQuality) {
        // 5-b) Shades
        final AccessoryPriceLoader priceLoader = context.accessoryPriceLoader();
        final List<Shade> displayedShades;
        // The structure's list is extended in place with the accessory shades. The accessory
        // shades are looked up from result.accessories(), so they depend on the accessories stored
        // above.
        displayedShades = priceLoader.loadStructureShades(result);
        displayedShades.addAll(priceLoader.loadAccessoryShades(result, result.accessories().values()));
        for (final Shade i : displayedShades) {
          result.storeDisplayedShade(i);
        }
      }
    }
    // A single-element batch, so the same filling code serves one or many configurations.
    this.fillConfigurations(Lists.newArrayList(result));
    return result;
  }

  /**
   * Load configuration identified by id.
   *
   * @param configurationId the id of the requested configuration
   * @return the complete configuration, or absent if it could not be loaded
   * @throws SQLDataException if the configuration does not exist or its creation date cannot be
   *     read
   */
  public final Optional<Configuration> loadConfigurationById(
      final long configurationId) throws SQLDataException {
    // Column layout of the row: 1 is the furniture id, 2 the creation date text, 3 to 9 the
    // placement floats, 10 and 11 the theme and assembly theme ids, 12 the pending variant, and 13
    // to 16 the parametric type and sizes.
    final QueryResult configurationRows = getDao().queryConfiguration(configurationId);
    try {
      if (configurationRows.next()) {
        final long furnitureId = configurationRows.getLong(1);
        final Configuration configuration =
            new Configuration(
                configurationId, DateFormats.parse(configurationRows.getString(2)));
        configuration.setTransformations(
            new Placement(
                new Vector3f(
                    configurationRows.getFloat(3),
                    configurationRows.getFloat(4),
                    configurationRows.getFloat(5)),
                new Color2(
                    configurationRows.getFloat(6),
                    configurationRows.getFloat(7),
                    configurationRows.getFloat(8),
                    configurationRows.getFloat(9))));
        // Restore information (theme, variants, ...)
        final Optional<Long> themeId = configurationRows.getOptionalLong(10);
        Optional<Long> assemblyThemeId = configurationRows.getOptionalLong(11);
        final Optional<Long> pendingVariantId = configurationRows.getOptionalLong(12);
        // Read straight from integerColumns, so an absent value is null, as the nullable float
        // columns below are.
        final Integer parametricType = configurationRows.integerColumns.get(13);
        final Float parametricSizeX = configurationRows.getNullableFloat(14);
        final Float parametricSizeY = configurationRows.getNullableFloat(15);
        final Float parametricSizeZ = configurationRows.getNullableFloat(16);
        final Optional<ParametricInformation> parametricInformation;
        // All four values must be present. If any one is null, the parametric information is
        // dropped as a whole.
        final boolean hasParametricInformation =
            parametricType != null
                && parametricSizeX != null
                && parametricSizeY != null
                && parametricSizeZ != null;
        if (hasParametricInformation) {
          parametricInformation =
              Optional.of(
                  new ParametricInformation(
                      parametricSizeX, parametricSizeY, parametricSizeZ, parametricType));
        } else {
          parametricInformation = Optional.absent();
        }
        configuration.setParametricInformation(parametricInformation);
        try {
          // 2 - furniture
          configuration.setFurniture(context.furnitureLoader().findById(furnitureId));
          if (configuration.furniture() == null) {
            // Caught below: the saved row is deleted and absent is returned.
            throw new MissingFurnitureException(
                "Cannot find furniture of configuration : " + configuration.getId());
          } // IF something is wrong, just stop!

          // 2-b) Assign the pending variant of the configuration, if any
          configuration.furniture().setPendingVariantId(pendingVariantId);

          // Furniture non-nul, Fill Structures
          if (configuration.furniture().getStructureId() > 0) {
            // The saved assembly theme id is passed along and may still be ignored inside
            // loadStructure.
            loadStructure(configuration, assemblyThemeId);

            // 5) Load displayed accessories and instantiate their parts
            final QueryResult accessoryRows =
                getDao().queryAccessories(configuration.getId());
            try {
              final List<Accessory> accessories = Lists.newArrayList();
              final List<Accessory> displayedAccessories = Lists.newArrayList();
              while (accessoryRows.next()) {
                final long aid = accessoryRows.getLong(1);
                final long relationId = accessoryRows.getLong(2);

                final Optional<Accessory> accessory;
                // Rows with relation id -2 are looked up by accessory id alone, with no location
                // or compatibility.
                if (relationId == -2) {
                  accessory =
                      context.accessoryLoader()
                          .findAccessory(configuration, aid);
                } else {
                  // Accessory row columns: 0 is the instance id, 1 the accessory id, 2 the
                  // relation id, 3 the compatibility id, 4 and 5 the optional target id and name,
                  // and 6 the target type.
                  final Optional<String> partTargetId = accessoryRows.getOptionalString(4);
                  final Optional<String> partTargetName = accessoryRows.getOptionalString(5);
                  final long instanceId = accessoryRows.getLong(0);
                  final long partTargetType = accessoryRows.getLong(6);
                  // -1 when the furniture has no assembly id.
                  final long partCompatibilityTargetId = configuration.furniture().assemblyId().or(-1L);
                  final long partCompatibilityId = accessoryRows.getLong(3);
                  final long computedInstanceId;
                  // A stored instance id of 0 is replaced by a hash of the location and
                  // compatibility values. The same row therefore yields the same id on each load.
                  if (instanceId == 0L) {
                    computedInstanceId = computeHash(relationId, partTargetId, partTargetType, partCompatibilityTargetId, partCompatibilityId);
                  } else {
                    computedInstanceId = instanceId;
                  }
                  final PartInstance.PartLocation partLocation =
                      new PartInstance.PartLocation(
                          partTargetType,
                          relationId,
                          PartInstance.PartTarget.fromAsList(
                              partTargetId, partTargetName));
                  final PartInstance.PartCompatibility partCompatibility =
                      new PartInstance.PartCompatibility(partCompatibilityTargetId, partCompatibilityId);
                  accessory =
                      context.accessoryLoader()
                          .findAccessoryAt(
                              configuration,
                              aid,
                              Optional.of(computedInstanceId),
                              partLocation,
                              partCompatibility);
                }
                if (accessory.isPresent()) {
                  // Instance found
                  accessories.add(accessory.get());
                } else {
                  // Any unresolved accessory aborts the whole restore, and the handler below
                  // rebuilds the configuration with default parts.
                  throw new MissingPartException(
                      "Cannot find accessory for configuration id : " + configuration.getId());
                }
              }
              // Fill the construction data of the accessories
              context.accessoryLoader()
                  .fillConstructionData(accessories, configuration.furniture().catalog());
              // Relocate children into the displayed accessories
              context.accessoryLoader()
                  .relocateChildren(accessories, displayedAccessories,
                      -1, 0);
              for (final Accessory i : displayedAccessories) {
                configuration.storeDisplayedAccessory(i);
                // Each stored accessory is also applied to the assembly theme instance loaded by
                // loadStructure.
                configuration.assemblyThemeInstance().applyAccessory(i, configuration);
              }
            } finally {
              // Closed even when a missing accessory throws out of the loop.
              accessoryRows.close();
            }

            // 6) Load shades, now that the accessories are loaded
            if (configuration.furniture().shadeConfig().isConfigurable) {
              // The theme is loaded before the shades, since each restored shade is applied to the
              // theme instance.
              loadTheme(configuration, themeId);

              // 6-a) shades instance fetching
              final QueryResult shadeRows = getDao().queryShades(configuration.getId());
              try {
                // Shade row columns: 0 is the instance id, 1 the shade id, 2 the compatibility id,
                // 3 the material ids text, 4 the parent id, and 5 and 6 the opaque and rotated
                // flags.
                while (shadeRows.next()) {
                  Shade shade = null;
                  final long shadeId = shadeRows.getLong(1);
                  // A shade id of 0 leaves shade null, which throws MissingPartException below and
                  // triggers a rebuild.
                  if (shadeId != 0) {
                    // Find the surface of the parent part
                    final Optional geometry;
                    final long pid = shadeRows.getLong(4);
                    final long partCompatibilityTarget;
                    // Parent -1 is the structure. Its surface gives the geometry, and 0 is used as
                    // the location's first value.
                    if (pid == -1) {
                      geometry = configuration.structure().surface();
                      partCompatibilityTarget = 0;
                    } else {
                      final Optional<Accessory> correspondingExtra = configuration.accessoryForInstanceId(pid);
                      if (correspondingExtra.isPresent()) {
                        geometry = correspondingExtra.get().surface();
                      } else {
                        geometry = Optional.absent();
                      }
                      // For an accessory parent, the parent's level is used as the location's
                      // first value, or 0 when no stored accessory has that instance id.
                      partCompatibilityTarget = correspondingExtra.isPresent() ? correspondingExtra.get().relationship().location().level : 0L;
                    }
                    final long instanceId = shadeRows.getLong(0);
                    // -1 when the furniture has no dressing id.
                    final long partCompatibilityTargetId = configuration.furniture().getDressingId().or(-1L);
                    final long partCompatibilityId = shadeRows.getLong(2);
                    final PartInstance abstractPart =
                        PartInstance.from(
                            Optional.of(instanceId == 0L ?
                              computeHash(pid, Optional.absent(), partCompatibilityTarget, partCompatibilityTargetId, partCompatibilityId) : instanceId),
                            new PartInstance.PartLocation(
                                partCompatibilityTarget,
                                pid,
                                PartInstance.PartTarget.from(
                                    Zone.materialIdsFromString(shadeRows.getString(3)))),
                            new PartInstance.PartCompatibility(
                                partCompatibilityTargetId,
                                partCompatibilityId)
                        );
                    final Optional<Shade> instance =
                        context.accessoryPriceLoader()
                            .findShadeAt(configuration, shadeId,
                                abstractPart, geometry);
                    if (instance.isPresent()) {
                      shade = instance.orNull();
                    }
                  }
                  if (shade != null) {
                    configuration.storeDisplayedShade(shade);
                    // Apply style from configuration RS
                    final InstanceState instanceState =
                        configuration.instanceState(shade.relationship().location().parentId);
                    instanceState.setOpaque(shadeRows.getBoolean(5));
                    instanceState.setRotated(shadeRows.getBoolean(6));
                    configuration
                        .themeInstance()
                        .applyItem(
                            BaseThemeInstance.ThemeItem.of(shade),
                            shade.relationship().compatibility().targetId
                        );
                  } else {
                    throw new MissingPartException(
                        "Cannot find shade for configuration : " + configuration.getId());
                  }
                }
              } finally {
                shadeRows.close();
              }
            }
          } // END IF structure ID > 0
          return Optional.of(configuration);
        } catch (final MissingFurnitureException fe) {
          fe.printStackTrace();
          // The configuration cannot exist without its furniture, so its row is removed and the
          // caller gets absent.
          getDao().deleteConfiguration(configuration.getId());
          return Optional.absent();
        } catch (final MissingPartException pe) {
          pe.printStackTrace();
          // Rebuild the configuration with the default parts of its furniture
          try {
            // The rebuild keeps the saved id, creation date and placement and writes them back
            // with updateConfiguration. If the rebuild itself fails, the row is deleted instead.
            final Configuration result = this.loadConfiguration(furnitureId, parametricInformation);
            result.setId(configuration.getId());
            result.setCreationDate(configuration.getCreationDate());
            result.setTransformations(configuration.transformations());
            getDao().updateConfiguration(result);
            return Optional.of(result);
          } catch (Exception e) {
            e.printStackTrace();
            getDao().deleteConfiguration(configuration.getId());
            return Optional.absent();
          }
        }
      } else {
        // Thrown inside the try, so the finally still closes the rows.
        throw new SQLDataException("No configuration matching the id : " + configurationId);
      } // END IF result set contains an entry
    } catch (final ParseException parseException) {
      // The creation date could not be parsed
      throw new SQLDataException(
          "Cannot retrieve the creation date for configuration " + configurationId);
    } finally {
      // Runs on every exit, including both early returns from the nested catches.
      configurationRows.close();
    } // END of try-catch block for configuration
  }

  /**
   * Builds a configuration read from a project file: the furniture, placed, with each accessory
   * and shade (id, raw location as {@link Configuration#partInstanceToRawLocation} writes it) at
   * its place. As for a saved configuration, absent when the furniture is not in the catalog, and
   * rebuilt with the default parts of its furniture when a part is not.
   */
  public final Optional<Configuration> loadConfiguration(
      final long furnitureId,
      final Placement placement,
      final List<Pair<Long, String>> accessories,
      final List<Pair<Long, String>> shades) {
    // This configuration has no id, since nothing is saved on this path.
    final Configuration configuration = new Configuration();
    configuration.setTransformations(placement);
    try {
      configuration.setFurniture(context.furnitureLoader().findById(furnitureId));
      if (configuration.furniture() == null) {
        throw new MissingFurnitureException("Cannot find furniture " + furnitureId);
      }
      if (configuration.furniture().getStructureId() > 0) {
        // With no saved assembly theme id, the theme is found from the configuration.
        loadStructure(configuration, Optional.<Long>absent());
        final Catalog catalog = configuration.furniture().catalog();
        context.structureLoader().fillConstructionData(Lists.newArrayList(configuration.structure()), catalog);
        // A raw location names the anchors of the accessories it hangs on, so parents come first.
        final List<Pair<Long, String>> parentsFirst = Lists.newArrayList(accessories);
        // Sorted by the number of '|'-separated segments, fewest first. For example, "x" (1) comes
        // before "x|y" (2). The sort is stable, so parts of equal depth keep their input order.
        Collections.sort(parentsFirst, (a, b) -> a.second.split("\\|").length - b.second.split("\\|").length);
        for (final Pair<Long, String> part : parentsFirst) {
          final PartInstance place;
          try {
            // An IllegalArgumentException from the raw location becomes MissingPartException,
            // which leads to a rebuild with default parts.
            place = configuration.rawLocationToPartInstance(Modifiable.ModifiableType.ACCESSORIES, part.second);
          } catch (final IllegalArgumentException e) {
            throw new MissingPartException("Cannot place accessory " + part.first + " at " + part.second);
          }
          final Optional<Accessory> accessory = context.accessoryLoader().findAccessoryAt(
              configuration, part.first, Optional.of(place.id()), place.location(), place.compatibility());
          if (!accessory.isPresent()) {
            throw new MissingPartException("Cannot find accessory " + part.first);
          }
          // Each accessory is filled and stored before the next one is placed, so a child's raw
          // location can resolve against its parent.
          context.accessoryLoader().fillConstructionData(accessory.asSet(), catalog);
          configuration.storeDisplayedAccessory(accessory.get());
          configuration.assemblyThemeInstance().applyAccessory(accessory.get(), configuration);
        }
        if (configuration.furniture().shadeConfig().isConfigurable) {
          loadTheme(configuration, Optional.<Long>absent());
          for (final Pair<Long, String> part : shades) {
            final PartInstance place;
            try {
              place = configuration.rawLocationToPartInstance(Modifiable.ModifiableType.SHADES, part.second);
            } catch (final IllegalArgumentException e) {
              // The location names an anchor of no stored accessory: the shade's parent is missing.
              throw new MissingPartException("Cannot place shade " + part.first + " at " + part.second);
            }
            // -1 as parent id means the structure, so its surface is used. Otherwise the stored
            // accessory with that instance id supplies the surface.
            final long parentId = place.location().parentId;
            final Optional geometry = parentId == -1
                ? configuration.structure().surface()
                : configuration.accessoryForInstanceId(parentId).get().surface();
            final Optional<Shade> shade =
                context.accessoryPriceLoader().findShadeAt(configuration, part.first, place, geometry);
            if (!shade.isPresent()) {
              throw new MissingPartException("Cannot find shade " + part.first);
            }
            configuration.storeDisplayedShade(shade.get());
            // Each shade is applied to the theme instance loaded just above.
            configuration.themeInstance().applyItem(
                BaseThemeInstance.ThemeItem.of(shade.get()), shade.get().relationship().compatibility().targetId);
          }
        }
      }
      return Optional.of(configuration);
    } catch (final MissingFurnitureException fe) {
      // Nothing was saved on this path, so absent is returned with nothing deleted.
      fe.printStackTrace();
      return Optional.absent();
    } catch (final MissingPartException pe) {
      pe.printStackTrace();
      try {
        // Rebuilt with default parts and no parametric information. Only the placement from the
        // project file is kept.
        final Configuration result = this.loadConfiguration(furnitureId, Optional.absent());
        result.setTransformations(placement);
        return Optional.of(result);
      } catch (Exception e) {
        e.printStackTrace();
        return Optional.absent();
      }
    }
  }

  /** Sets the structure of the configuration's furniture and its assembly theme, the saved one if any. */
  private void loadStructure(final Configuration configuration, Optional<Long> assemblyThemeId) {
    // 3) Structures of this Furniture
    configuration.setStructure(
        context.structureLoader().loadStructure(configuration.furniture()));

    // Ignore the saved assembly theme when the furniture does not support themes
    if (assemblyThemeId.isPresent()
        && (!configuration.furniture().accessoryConfig().isConfigurable
            || !configuration
                .furniture()
                .accessoryConfig()
                .useNewSystem)) {
      // The saved assembly theme is dropped unless the accessory config is both configurable and
      // uses the new system. The theme is then chosen by findTheme instead.
      assemblyThemeId = Optional.absent();
    }

    // 4) Depending on furniture, find assembly theme
    final Optional<AssemblyTheme> baseTheme;
    if (assemblyThemeId.isPresent()) {
      baseTheme =
          context.assemblyThemeLoader()
              .findThemeById(assemblyThemeId.get(), configuration);
    } else {
      baseTheme =
          context.assemblyThemeLoader()
              .findTheme(configuration);
    }
    // When no theme is found, the assembly theme instance is left as it was.
    if (baseTheme.isPresent()) {
      configuration.assemblyThemeInstance().loadAtInitialization(baseTheme.get());
    }
  }

  /** Loads the configuration's theme, the saved one if any. */
  private void loadTheme(final Configuration configuration, final Optional<Long> themeId) {
    final Optional<Theme> theme;
    // A saved theme id takes precedence; otherwise the theme is chosen from the configuration. If
    // neither lookup finds a theme, the theme instance is left untouched.
    if (themeId.isPresent()) {
      theme =
          context.themeLoader()
              .findThemeById(themeId.get(), configuration);
    } else {
      theme =
          context.themeLoader()
              .findTheme(configuration);
    }
    if (theme.isPresent()) {
      configuration.themeInstance().loadAtInitialization(theme.get());
    }
  }

  public final long saveConfiguration(Configuration configuration) {
    // Returns the DAO's insert result unchanged.
    return this.getDao().insertConfiguration(configuration);
  }

  /** Fills the furnitures, structures, accessories and shades of the given configurations. */
  public final void fillConfigurations(
      final Collection<Configuration> configurations) {
    final Collection<Accessory> accessories = Lists.newArrayList();
    final Collection<Shade> shades = Lists.newArrayList();
    final Collection<Furniture> furnitures = Lists.newArrayList();
    final Collection<Structure> structures = Lists.newArrayList();
    // The catalog used for the batch is decided as follows. For configurations whose catalogs are
    // 3 and 3, catalog 3 is used. For 3 and 5, differentCatalogs turns true and the default
    // catalog is used.
    boolean differentCatalogs = false;
    Catalog catalog = null;
    // Configurations without furniture still contribute their accessories and shades. They are
    // skipped only for the furniture list and for the catalog choice.
    for (final Configuration configuration : configurations) {
      accessories.addAll(configuration.accessories().values());
      shades.addAll(configuration.shades().values());
      if (configuration.hasFurniture()) {
        furnitures.add(configuration.furniture());
      }
      if (configuration.structure() != null) {
        structures.add(configuration.structure());
      }
      // Use a single catalog only when all configurations share it
      if (!differentCatalogs && configuration.hasFurniture()) {
        if (catalog == null) {
          catalog = configuration.furniture().catalog();
        } else if (catalog.getId() != configuration.furniture().catalog().getId()) {
          differentCatalogs = true;
        }
      }
    }
    // Also reached when no configuration has a furniture, or when the collection is empty.
    if (differentCatalogs || catalog == null) {
      // Fall back to the default catalog
      catalog = CacheContext.catalogs().getCatalog(false);
    }
    // 1. Fill furnitures
    context.furnitureLoader().fillDetails(furnitures, FillMode.ALL);
    // 2. Fill structures (construction data and container modifiables)
    final StructureLoader structureLoader = context.structureLoader();
    final FillMode fillMode = FillMode.ALL;
    // Both branches depend only on the flags of FillMode.ALL, which is fixed above.
    if (fillMode.fillOther) {
      context.extraDataCache().fill(structures);
    }
    if (fillMode.fillConstructionData) {
      structureLoader.fillConstructionData(structures, catalog);
    }
    // 3. Fill accessories
    context.accessoryLoader().fillAll(accessories, catalog, FillMode.ALL);
    // 4. Fill shades
    context.accessoryPriceLoader().fillAll(shades, FillMode.ALL, true);
  }

  /** Computes the instance id of a part that has none stored. */
  private static long computeHash(long partRelationId, Optional<String> partTargetId, Long partTargetType, long partCompatibilityTargetId, long partCompatibilityId) {
    // h combines the Optional's hash with the relation id folded to an int, as Long.hashCode folds
    // it, and multiplies by 31. For example, a relation id of 5 folds to 5. Int arithmetic wraps
    // on overflow.
    final int h = ((partTargetId == null ? 0 : partTargetId.hashCode()) + (int) (partRelationId >>> 32 ^ partRelationId) * 31) * 31;
    final int h2 = (partTargetType != null ? partTargetType.hashCode() : 0) + h;
    // Integer.valueOf(n).hashCode() is n itself, so the result is the absolute value of c + 31·h2
    // computed as a long, where c is the folded compatibility target times 31 plus the
    // compatibility id. That sum stays within long range, so the id is never negative, though it
    // can be 0.
    return Math.abs(Integer.valueOf((int) (partCompatibilityTargetId >>> 32 ^ partCompatibilityTargetId) * 31 + (int) partCompatibilityId).hashCode() + 31L * h2);
  }

  private static void applyAccessoryStyles(
      final Configuration configuration,
      final List<Accessory> accessories) {
    // Each accessory's instance state is keyed by its relationship id, the same id used as parent
    // id for its shades.
    for (final Accessory i : accessories) {
      applyShadeStyles(
          configuration.instanceState(i.relationship().id()),
          i.shadeOpacityStyle(),
          i.shadeRotationStyle());
    }
  }

  /**
   * ACTIVATED sets the flag and any style other than ACTIVATED or ACTIVABLE clears it. For
   * example, opacity ACTIVATED with rotation ACTIVABLE gives opaque true and leaves rotation as it
   * was.
   */
  private static void applyShadeStyles(
      final InstanceState instanceState,
      final ShadeOpacityStyle opacityStyle,
      final ShadeRotationStyle rotationStyle) {
    // Activable styles keep the current state
    switch (opacityStyle) {
      case ACTIVATED:
        instanceState.setOpaque(true);
        break;
      case ACTIVABLE:
        break;
      default:
        instanceState.setOpaque(false);
        break;
    }
    switch (rotationStyle) {
      case ACTIVATED:
        instanceState.setRotated(true);
        break;
      case ACTIVABLE:
        break;
      default:
        instanceState.setRotated(false);
        break;
    }
  }

  /**
   * Checked exception raised when a configuration's furniture cannot be found. Both restore paths
   * catch it and return absent.
   */
  public static final class MissingFurnitureException extends Exception {
    public MissingFurnitureException(final String message) {
      super(message);
    }
  }

  /**
   * Checked exception raised when a saved accessory or shade cannot be found or placed. The
   * restore paths catch it and rebuild from the furniture's default parts.
   */
  public static final class MissingPartException extends Exception {
    public MissingPartException(final String message) {
      super(message);
    }
  }
}
