/*
 * Builds the data behind a part chooser for furniture configurations: which part a hotspot tooltip
 * targets, which locations, zones or themes it offers, what choices each one holds, their prices
 * and counts, and the search filters. resolveItemTarget turns a tooltip into a ConfigurationQuery
 * whose scope picks the loader to use next. loadTargetOptions or loadShadeOptions turn the request
 * into PartSelections. loadAccessoryChoices or loadShadeChoices then fetch choices per selection
 * and flatten them into PartChooserPairs through the Section holder. Loading runs on RxJava
 * computation threads and returns Single or Maybe results. applyChoice writes the picked item back
 * through the configuration service.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.AccessoryLoader;
import com.talrerel.osmose.core.cache.AccessoryPriceLoader;
import com.talrerel.osmose.core.cache.ThemeRepository;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.database.tables.TagTable;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.BaseThemeInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemBasic;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemMultiple;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemSeparator;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.model.objects.server.ServerTagBase;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;

import io.reactivex.Maybe;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the part chooser's targets, options and choices.
 */
public final class PartChooserProvider implements PartChooserRepository {
  ProjectPresenter source;

  /**
   * Builds the query with createTarget and keeps its request, changing only the scope: a STRUCTURE
   * request gets STRUCTURE_SHADES, and any other kind gets ACCESSORY_SHADES.
   */
  private static ConfigurationQuery resolveShadeTarget(OverlayTracker.Tooltip target,
                                                       Configuration configuration) {
    final ConfigurationQuery item = createTarget(configuration, target);
    item.scope = item.request.kind == ConfigurationRequest.ItemKind.STRUCTURE
        ? ConfigurationQuery.ItemScope.STRUCTURE_SHADES
        : ConfigurationQuery.ItemScope.ACCESSORY_SHADES;
    return item;
  }

  /**
   * toList waits for the upstream to complete, so the Single emits one list holding every kept
   * section, in upstream order.
   */
  private static Single<List<PartChooserPair>> flattenSections(
      Flowable<Section> sectionPair) {
    return sectionPair.toList().map(sections -> {
      final List<PartChooserPair> pairs = Lists.newArrayList();
      // Sections with neither items nor header are dropped.
      for (final Section section : sections) {
        // Accessory sections with no accessories have no header and no items, so they vanish here.
        // A shade section keeps its header whenever more than one option was given, so it survives
        // even with no shades.
        if (!section.items.isEmpty() || section.header.isPresent()) {
          pairs.add(new PartChooserPair(section.group, section.header, section.items));
        }
      }
      return pairs;
    });
  }

  /**
   * Find a target for configuring an item.
   *
   * @param target        Couple part location/part mapped to a hotspot.
   * @param configuration Current configuration.
   * @return A validated configuration request. Determines both what option scope will be
   * used and what instance will be targeted.
   */
  @Override public ConfigurationQuery resolveItemTarget(OverlayTracker.Tooltip target,
                                                        Configuration configuration) {
    // The query from createTarget is either refined in place or replaced by a shade target,
    // depending on the furniture's accessory and shade configs.
    ConfigurationQuery item = createTarget(configuration, target);
    final ShadeConfig shadeConfig = configuration.furniture().shadeConfig();
    final AccessoryConfig accessoryConfig = configuration.furniture().accessoryConfig();
    // No relation found on target instanceId for the given location : ask for shade settings
    if (target.lines.isEmpty() || target.details.isEmpty()) {
      item = resolveShadeTarget(target, configuration);
    } else {
      // Ids and names are paired by index below, so both lists must be the same length.
      if (target.details.size() != target.lines.size()) {
        throw new IllegalArgumentException(
            "Cannot process location ids and names : different list size");
      }
      if (!accessoryConfig.useNewSystem) {
        // Old system only: each pair is (location id from details, location name from lines);
        // loadTargetOptions later builds one selection per pair.
        final List<Pair<String, String>> pairs = Lists.newArrayList();
        for (int i = 0; i < target.details.size(); i++) {
          pairs.add(new Pair<>(target.details.get(i), target.lines.get(i)));
        }
        // Sort locations by their names.
        Collections.sort(pairs, (first, second) -> Comparisons.compareStrings(first.second, second.second));
        item.request.pairs.addAll(pairs);
      }
      if (accessoryConfig.isConfigurable) {
        // New accessory system and configurable shades : if no accessory can be placed on
        // the target, display the shade options of the accessory placed on it
        if (accessoryConfig.useNewSystem && shadeConfig.isConfigurable) {
          final boolean noAccessoryTargets;
          // Only structures and accessories are asked for accessory locations; any other kind
          // counts as still having targets.
          switch (item.request.kind) {
            case ACCESSORY:
              noAccessoryTargets = ((Accessory) item.request.target)
                  .overridableTargets(
                      Modifiable.ModifiableType.ACCESSORIES,
                      Comparisons.toArray(item.request.compatibilityTargets()))
                  .isEmpty();
              break;
            case STRUCTURE:
              noAccessoryTargets = ((Structure) item.request.target)
                  .overridableTargets(
                      Modifiable.ModifiableType.ACCESSORIES,
                      Comparisons.toArray(item.request.compatibilityTargets()))
                  .isEmpty();
              break;
            default:
              noAccessoryTargets = false;
          }
          // When the target takes no accessories, the query is redirected to the shades of the
          // first accessory already on the parent's targets. If there is none, it falls through to
          // the scope choice below.
          if (noAccessoryTargets) {
            final List<Accessory> accessories =
                configuration.accessoriesOnLocation(
                    item.request.parentId, item.request.targets);
            final Optional<Accessory> firstAccessory =
                accessories.isEmpty() ? Optional.<Accessory>absent()
                    : Optional.of(accessories.get(0));

            if (firstAccessory.isPresent()) {
              item.scope = ConfigurationQuery.ItemScope.ACCESSORY_SHADES;
              // The new request keeps the original first id, the tooltip's endId, while item.index
              // from createTarget is left unchanged.
              item.request = createAccessoryTarget(firstAccessory.get(),
                                                   item.request.ids.get(0));
              return item;
            }
          }
        }
        // BOTH lets the chooser show accessories and shades together; without configurable shades
        // only accessories are offered.
        item.scope = shadeConfig.isConfigurable
            ? ConfigurationQuery.ItemScope.BOTH : ConfigurationQuery.ItemScope.ACCESSORIES;
      } else {
        // Accessories not configurable: shades are offered if they can be configured, else the
        // scope still falls back to ACCESSORIES.
        if (shadeConfig.isConfigurable) {
          item = resolveShadeTarget(target, configuration);
        } else {
          item.scope = ConfigurationQuery.ItemScope.ACCESSORIES;
        }
      }
    }
    return item;
  }

  // Create a target for the part mapped to the tooltip (structure or accessory),
  // with the tooltip's locations as targets
  private static ConfigurationQuery createTarget(Configuration configuration,
                                                 OverlayTracker.Tooltip target) {
    final ConfigurationQuery item = new ConfigurationQuery();
    // The engine's tooltip names the configuration (endId) and the part the point stands on
    // (startId: the configuration's own id on its structure). An instanceId of -1 marks the
    // structure itself; any other value is looked up as an accessory instance of the configuration.
    item.request.parentId = target.startId == target.endId ? -1 : target.startId;
    final boolean partIsStructure = (item.request.parentId == -1);
    final Structure structure = configuration.structure();
    final Accessory accessory = partIsStructure ? null
        : configuration.accessoryForInstanceId(item.request.parentId).get();
    // Only the tooltip's endId is stored here; resolveItemTarget later reads ids.get(0) from this
    // list.
    item.request.ids = Lists.newArrayList(target.endId);
    // Each Comparisons.hash call combines the previous result with one more tooltip field, in the
    // order endId, title, lines, details, startId, starting from 0.
    item.index = target != null
        ? Comparisons.hash(
        Comparisons.hash(
            Comparisons.hash(
                Comparisons.hash(
                    Comparisons.hash(0, target.endId),
                    target.title),
                target.lines),
            target.details),
        target.startId
    )
        : 0;
    item.request.target = partIsStructure ? structure : accessory;
    // The structure counts as level 0 and an accessory uses its location level; loadTargetOptions
    // places new accessories at itemId + 1, so a structure target yields level 1 locations.
    item.request.itemId = partIsStructure
        ? 0L : accessory.relationship().location().level;
    item.request.kind = partIsStructure
        ? ConfigurationRequest.ItemKind.STRUCTURE
        : ConfigurationRequest.ItemKind.ACCESSORY;
    // The visible flag applies to every target built from the detail ids, and it is also kept in
    // flag for building old system locations later.
    item.request.targets.addAll(PartInstance.PartTarget.from(target.visible, target.details));
    item.request.flag = target.visible;
    return item;
  }

  /**
   * Create a target for choosing the theme of every loaded configuration.
   *
   * @return A new configuration request with the theme scope.
   */
  /** A theme as an entry of the single theme section. */
  static PartChooserItem asChooserItem(final Theme theme) {
    return new PartChooserItem(0, theme);
  }

  static Pair<Long, Long> asPair(final Long first, final Long second) {
    return new Pair<>(first, second);
  }

  /**
   * Targets every loaded configuration at once: ids gets each instanceId in load order, with no
   * parent or part set. Index is 0, since no tooltip is involved.
   */
  @Override public ConfigurationQuery createThemeTarget() {
    final ConfigurationQuery item = new ConfigurationQuery();
    item.request.kind = ConfigurationRequest.ItemKind.CONFIGURATION;
    final List<Configuration> configurations = ConfigLoadOptions.loadedConfigurations();
    item.request.ids = Lists.newArrayListWithCapacity(configurations.size());
    for (final Configuration configuration : configurations) {
      item.request.ids.add(configuration.instanceId());
    }
    item.scope = ConfigurationQuery.ItemScope.THEMES;
    item.index = 0;
    return item;
  }

  /**
   * Create a target for configuring an accessory.
   *
   * @param accessory Target or parent accessory.
   * @param targetId  Id of the location to resolve options for.
   * @return A new, valid configuration request.
   */
  @Override public ConfigurationRequest createAccessoryTarget(Accessory accessory,
                                                              long targetId) {
    // Unlike createTarget, parentId here is the accessory's relationship id rather than a tooltip
    // start id, and ids holds only the given targetId.
    final ConfigurationRequest request = new ConfigurationRequest();
    request.kind = ConfigurationRequest.ItemKind.ACCESSORY;
    request.target = accessory;
    request.itemId = accessory.relationship().location().level;
    request.parentId = accessory.relationship().id();
    request.ids = Lists.newArrayList(targetId);
    return request;
  }

  @Override public void applyChoice(PartChooserItem part,
                                    List<PartSelection> targets,
                                    Configuration configuration) {
    // Shade and theme choices send these empty lists to the configuration service; only the
    // accessory branch replaces them.
    Pair<List<Long>, List<PartInstance>> chosenLocations =
        new Pair<>(Collections.<Long>emptyList(),
                   Collections.<PartInstance>emptyList());
    switch (part.type()) {
      case PART_ITEM:
        switch (part.part().partType()) {
          case shade:
            // The shade goes onto the theme instance at the target id of its own compatibility,
            // not at any of the given selections.
            configuration.themeInstance().applyItem(
                BaseThemeInstance.ThemeItem.of(part.part()),
                part.part().relationship().compatibility().targetId);
            break;
          case accessory:
            // applyAccessory returns true when the new accessory makes the assembly incompatible;
            // that flag decides whether assembly targets are cleared below.
            final boolean assemblyWillBeIncompatible = configuration
                .assemblyThemeInstance()
                .applyAccessory((Accessory) part.part(), configuration);
            final List<Long> locationToClear = Lists.newArrayList();
            final List<PartInstance> instancesToClear = Lists.newArrayListWithCapacity(targets.size());
            // Every instance already in the targets, except one equal to the chosen relationship,
            // is queued for removal. Example: two selections holding instances A and B with A
            // chosen gives one location and one instance, both from B.
            for (final PartSelection target : targets) {
              for (final PartInstance alreadyApplied : target.instances) {
                final boolean sameInstance = part.part().relationship()
                    .equals(alreadyApplied);
                if (!sameInstance) {
                  if (assemblyWillBeIncompatible) {
                    configuration.assemblyThemeInstance().clearTarget(alreadyApplied.compatibility().targetId);
                  }
                  locationToClear.add(alreadyApplied.compatibility().targetId);
                  instancesToClear.add(alreadyApplied);
                }
              }
            }
            chosenLocations = new Pair<>(locationToClear, instancesToClear);
            break;
          default:
            throw new IllegalArgumentException("Unsupported part type " + part.part().partType());
        }
        // Runs after either part branch, so the service gets the chosen item together with the
        // locations and instances to clear.
        ApplicationController.getConfigurationService().applyPartChooserItem(configuration.instanceId(),
                                                                        part, chosenLocations.first,
                                                                        chosenLocations.second);
        break;
      case THEME_ITEM:
        ApplicationController.getConfigurationService().applyPartChooserItem(configuration.instanceId(),
                                                                        part, chosenLocations.first,
                                                                        chosenLocations.second);
        break;
      default:
        throw new IllegalArgumentException("Unsupported item type " + part.type());
    }
  }

  /**
   * The same item and selections are applied to each configuration in list order; an empty list
   * changes nothing.
   */
  @Override public void applyChoiceToAll(PartChooserItem part,
                                         List<PartSelection> targets,
                                         List<Configuration> allInstances) {
    // Apply choice to all configurations.
    for (final Configuration configuration : allInstances) {
      applyChoice(part, targets, configuration);
    }
  }

  @Override public Maybe<PartSelectionSummary> loadTargetOptions(
      final ConfigurationRequest request,
      final Configuration configuration) {
    final Maybe<PartSelectionSummary> options;
    // Old system: one selection per stored pair, indexed by position, named by the pair's second
    // value and targeting the location id in its first value.
    if (!configuration.furniture().accessoryConfig().useNewSystem) {
      final List<PartSelection> selections = Lists.newArrayListWithCapacity(4);
      int i = 0;
      for (final Pair<String, String> target : request.pairs) {
        final PartInstance instance = PartInstance.oldAccessorySystemPartial(
            new PartInstance.PartLocation(
                request.itemId + 1L,
                request.parentId,
                PartInstance.PartTarget.fromAsList(request.flag, target.first)
            )
        );
        final PartSelection selection = new PartSelection(
            i,
            Lists.newArrayList(instance),
            target.second,
            Optional.<String>absent(),
            false
        );
        selections.add(selection);
        i++;
      }
      // A summary is always emitted, even when no pairs were stored, so the Maybe never completes
      // empty on this path.
      options = Maybe.just(PartSelectionSummary.of(selections));
    } else {
      // The new system needs an assembly; Guava's get throws IllegalStateException when the
      // furniture has none.
      final long assemblyId = configuration.furniture().assemblyId().get();
      final Modifiable modifiable;
      final Collection<AssemblyLocation> overridableTargets;
      final Map<Long, PartInstance.PartTarget> partTargets;

      switch (request.kind) {
        case STRUCTURE:
        case ACCESSORY:
          modifiable = (Modifiable) request.target;
          // Only accessory locations of the part that match the request's compatibility targets
          // are offered; partTargets maps each location id to the tooltip target it came from.
          overridableTargets = modifiable.overridableTargets(
              Modifiable.ModifiableType.ACCESSORIES,
              Comparisons.toArray(request.compatibilityTargets()));
          partTargets = AssemblyLocation.filterOverridableTargets(
              overridableTargets,
              request.targets
          );
          // The create callback runs on subscription, so selections are built lazily. i numbers
          // them 0, 1, 2 in the order the locations are iterated.
          options = Flowable.<PartSelection>create(emitter -> {
            try {
              int i = 0;
              // One selection is emitted per overridable location, and the loop stops as soon as
              // emitter.isCancelled() reports true.
              for (final AssemblyLocation target : overridableTargets) {
                if (!emitter.isCancelled()) {
                  final PartSelection selection = new PartSelection(
                      i,
                      Lists.newArrayList(PartInstance.from(
                          Optional.<Long>absent(),
                          // PartLocation
                          new PartInstance.PartLocation(
                              request.itemId + 1L,
                              request.parentId,
                              Lists.newArrayList(partTargets.get(target.id()))
                          ),
                          // Parent : instance in chosen assembly
                          new PartInstance.PartCompatibility(
                              assemblyId, target.id())
                      )),
                      target.name(),
                      target.guidance(),
                      false
                  );
                  emitter.onNext(selection);
                  i++;
                } else {
                  break;
                }
              }
              // The closing call is skipped when emitter.isCancelled() already reports true, and any
              // exception in the loop goes to the emitter instead of escaping the callback.
              if (!emitter.isCancelled()) {
                emitter.onComplete();
              }
            } catch (Exception e) {
              emitter.onError(e);
            }
          }, BackpressureStrategy.BUFFER)
              .toList()
              .map(PartSelectionSummary::of)
              .toMaybe();
          break;
        default:
          // Only structure and accessory requests have locations; CONFIGURATION and any other kind
          // are rejected.
          throw new IllegalArgumentException("Unsuported target type : " + request.kind);
      }
    }
    return options;
  }

  @Override public Single<List<PartChooserPair>> loadAccessoryChoices(
      final List<PartSelection> partSelections,
      final Configuration configuration) {
    final Flowable<PartSelection> selections = Flowable.fromIterable(partSelections);
    // Search options for each location.
    // Apply a transform on each item, so we fetch them in the same order.
    final Flowable cachedSelections = selections.cache();
    final Flowable<Section> sections = cachedSelections
        .zipWith(cachedSelections
               .concatMap((Function<PartSelection, Publisher>) selection -> {
                 final AccessoryLoader loader = CacheContext.instance().accessoryLoader();
                 // Only the first instance of each selection is used, so every selection passed in
                 // must hold at least one instance.
                 final PartInstance.PartLocation location = selection.instances
                     .get(0)
                     .location();
                 final PartInstance.PartCompatibility compatibility = selection.instances
                     .get(0)
                     .compatibility();
                 // toList emits exactly one list per selection, even an empty one, which keeps the
                 // zip aligned. subscribeOn moves the loading to the computation scheduler.
                 return Flowable.<Accessory>create(emitter -> AccessoryLoader.emitAccessoriesAt(
                     loader,
                     configuration,
                     location,
                     compatibility,
                     emitter), BackpressureStrategy.BUFFER)
                     .cast(Accessory.class)
                     .subscribeOn(Schedulers.computation())
                     .cache()
                     .toList()
                     .toFlowable();
               }), (BiFunction<PartSelection, List<Accessory>, Section>) (selection, accessories) -> {
                 final Section section = new Section();
                 section.group = Optional.of(selection);
                 // A selection with no accessories keeps only its group and is dropped by
                 // flattenSections.
                 if (!accessories.isEmpty()) {
                   // If we have more than one selection, add a selection header.
                   if (partSelections.size() > 1) {
                     section.header = Optional
                         .of(new PartChooserItem(selection.index, selection.name));
                   }
                   // Every selection except index 0 starts with an item built from its index
                   // alone. For indexes 0, 1 and 2, sections 1 and 2 each get this leading item.
                   if (selection.index != 0) {
                     final PartChooserItem option = new PartChooserItem(selection.index);
                     option.setSectionHeader(section.header);
                     section.items.add(option);
                   }
                   // Transform accessories into part choice items for the partselection.
                   for (final Accessory accessory : accessories) {
                     final PartChooserItem option = new PartChooserItem(selection.index,
                                                                        accessory);
                     option.setSectionHeader(section.header);
                     section.items.add(option);
                   }
                 }
                 return section;
               });

    return flattenSections(sections);
  }

  /**
   * Returns at most one item: the search stops at the first instance in any selection for which
   * the project state finds an accessory. It returns an empty list when none is found.
   */
  @Override public List<PartChooserItem> findAccessoryItems(
      List<PartSelection> selections,
      Configuration configuration) {
    final List<PartChooserItem> result = Lists.newArrayList();
    Optional<FurniturePart> current = Optional.absent();
    for (final PartSelection pair : selections) {
      for (final PartInstance instance : pair.instances) {
        current = ApplicationController.getConfigurationService().getProjectState().findPart(
            configuration.instanceId(), instance, ModelType.accessory, true);
        if (current.isPresent()) {
          result.add(new PartChooserItem(pair.index, current.get()));
          break;
        }
      }
      if (current.isPresent()) {
        break;
      }
    }
    return result;
  }

  @Override public Single<List<SearchItem>> loadSearchItems(
      final Configuration configuration,
      final int begin) {
    final TagTable table = CatalogServices.tagTable();
    final Catalog catalog = configuration.furniture().catalog();
    // Tags of the furniture's catalog are emitted into the flow on a computation thread and
    // collected before being turned into search items.
    final Single<List<ServerTag>> tags = Flowable.<ServerTag>create(
        emitter -> TagTable.emitCatalogTags(table, catalog, emitter), BackpressureStrategy.BUFFER)
        .cast(ServerTag.class)
        .subscribeOn(Schedulers.computation())
        .toList();
    return tags.map(allTags -> {
      final List<ServerTag> simpleItems = Lists.newArrayList();
      final Map<String, ServerTag.ServerTags> multipleItems = new HashMap<>();
      // Split tags into two lists : standalone tags and grouped tags.
      for (final ServerTag tag : allTags) {
        // Categorized tags are grouped by categoryOrName; the first tag of a category creates its
        // group and later ones are added to it.
        if (tag.isCategorized()) {
          if (multipleItems.containsKey(tag.categoryOrName())) {
            multipleItems.get(tag.categoryOrName()).add(tag);
          } else {
            multipleItems.put(tag.categoryOrName(), new ServerTag.ServerTags(tag));
          }
        } else {
          simpleItems.add(tag);
        }
      }
      // The stored tag ids and search string for begin preselect the items built below.
      final SearchValueByIds currentSelection = ApplicationController
          .getConfigurationService()
          .getProjectState()
          .searchValues(begin);
      final List<ServerTagBase> allItems = Lists.newArrayList();
      allItems.addAll(simpleItems);
      allItems.addAll(multipleItems.values());
      // Simple tags and category groups are sorted together by ServerTagBase's natural ordering,
      // so the two kinds can interleave.
      Collections.sort(allItems);

      // counter gives each item a position. Example: a simple tag takes 0 and its separator 1. A
      // category whose subItems() has 3 entries takes 2 and moves counter to 6, so its separator
      // takes 6 and the string item takes 7.
      int counter = 0;
      // Express server side tags as SearchItem
      final List<SearchItem> items = Lists.newArrayList();
      final String allExtraLabel = Model.instance().text(Strings.SEARCH_ITEM_ALL);
      for (final ServerTagBase baseTag : allItems) {
        switch (baseTag.type()) {
          case SIMPLE:
            final SearchItemBasic simpleItem = new SearchItemBasic(
                (ServerTag) baseTag, counter);
            // Selections are looked up by the item's position, so positions must match those used
            // when the selections were stored.
            simpleItem.loadSelection(currentSelection.selectedTagIdsForGroup(
                simpleItem.position));
            items.add(simpleItem);
            counter++;
            items.add(new SearchItemSeparator(counter));
            counter++;
            break;
          case CATEGORIZED:
            final ServerTag.ServerTags multipleTag = (ServerTag.ServerTags) baseTag;
            final SearchItemMultiple multipleItem =
                new SearchItemMultiple(configuration.furniture().catalog(),
                                       allExtraLabel,
                                       multipleTag.category(), counter);
            multipleItem.addChoices(multipleTag.tags());
            // Counted after addChoices, so the space for the category's sub items is reserved
            // before the separator takes its position.
            counter += 1 + multipleItem.subItems().size();
            multipleItem.loadSelection(currentSelection
                                           .selectedTagIdsForGroup(
                                               multipleItem.position));
            items.add(multipleItem);
            items.add(new SearchItemSeparator(counter));
            counter++;
            break;
          default:
            throw new IllegalArgumentException("Unsupported tag type : " + baseTag.type());
        }
      }
      // Add text option
      final SearchItemString stringItem = new SearchItemString(
          Model.instance().text(Strings.SEARCH_STRING_LABEL),
          counter);
      stringItem.setValue(currentSelection.currentSearchString());
      items.add(stringItem);
      return items;
    });
  }

  @Override public Maybe<PartSelectionSummary> loadShadeOptions(
      final ConfigurationRequest request,
      final Configuration configuration) {
    final Maybe<PartSelectionSummary> options;
    // If there is no selected dressing, don't ask for shades.
    if (!configuration.furniture().getDressingId().isPresent()) {
      options = Maybe.empty();
    } else {
      final long themeId = configuration.furniture().getDressingId().get();
      final Modifiable modifiable;
      final List<Zone> zones;
      final Optional<String> guidance;
      switch (request.kind) {
        case STRUCTURE:
        case ACCESSORY:
          modifiable = (Modifiable) request.target;
          // Unlike accessory locations, shade zones are not filtered by the request's
          // compatibility targets.
          zones = Lists.newArrayList(modifiable.overridableTargets(Modifiable.ModifiableType.SHADES));
          final Optional<AssemblyLocation> relationship = modifiable.parentLocation();
          // The guidance text comes from the part's parent location and is attached to the whole
          // summary, not to single zones.
          guidance = relationship.isPresent()
              ? relationship.get().zonesGuidance()
              : Optional.<String>absent();
          options = Flowable.<PartSelection>create(emitter -> {
            try {
              // The zones are sorted by their natural ordering when the flow is subscribed, so
              // selection indexes follow that order.
              Collections.sort(zones);
              int i = 0;
              for (final Zone zone : zones) {
                if (!emitter.isCancelled()) {
                  final PartSelection selection = new PartSelection(
                      i,
                      Lists.newArrayList(PartInstance.from(
                          Optional.<Long>absent(),
                          // PartLocation
                          new PartInstance.PartLocation(
                              request.itemId,
                              request.parentId,
                              PartInstance.PartTarget.from(zone.materialIds())
                          ),
                          // Parent : chosen dressing
                          new PartInstance.PartCompatibility(
                              themeId,
                              zone.id())
                      )),
                      zone.name(),
                      zone.guidance(),
                      zone.filterable()
                  );
                  emitter.onNext(selection);
                  i++;
                } else {
                  break;
                }
              }
              if (!emitter.isCancelled()) {
                emitter.onComplete();
              }
            } catch (final Exception e) {
              emitter.onError(e);
            }
          }, BackpressureStrategy.BUFFER)
              .toList()
              .map(selections -> PartSelectionSummary.of(selections, guidance))
              .toMaybe();
          break;
        default:
          throw new IllegalArgumentException("Cannot load shades for the given target : " + request.kind);
      }
    }
    return options;
  }

  /**
   * Sums the minimum price of each selection's first instance. concatMapSingle queries one
   * selection at a time, and selections without instances add 0. Example: prices 120 and 80 plus
   * one empty selection give 200.
   */
  @Override public Single<Long> computeAccessoryTotal(final List<PartSelection> options,
                                                      final Configuration configuration,
                                                      final Optional<List<List<Long>>> chosenOrder,
                                                      final Optional<String> brand) {
    if (options.isEmpty()) {
      return Single.just(0L);
    } else {
      return Flowable.fromIterable(options).concatMapSingle(selection -> {
        final Single<Long> total;
        if (!selection.instances.isEmpty()) {
          final AccessoryPriceLoader loader = CacheContext.instance().accessoryPriceLoader();
          final PartInstance target = selection.instances.get(0);
          total = Single.<Long>create(emitter -> loader.computeMinimumAccessoryPartPrice(
              configuration,
              target,
              chosenOrder,
              brand,
              emitter
          )).cast(Long.class).subscribeOn(Schedulers.computation());
        } else {
          total = Single.just(0L);
        }
        return total;
      }).reduce(0L, (first, second) -> first + second);
    }
  }

  @Override public Single<List<PartChooserPair>> loadShadeChoices(
      final List<PartSelection> shadeOptions,
      final Configuration configuration,
      final Optional<List<List<Long>>> chosenOrder,
      final Optional<String> brand,
      final Optional<BigDecimal> forcedTva) {
    final Flowable<PartSelection> selections = Flowable.fromIterable(shadeOptions);
    final Flowable cachedSelections = selections.cache();
    final PartChooserProvider self = this;

    // The same cache and zip as loadAccessoryChoices pair each selection with the shade list
    // loaded for its first instance.
    final Flowable<Section> sections = cachedSelections
        .zipWith(cachedSelections
               .concatMap((Function<PartSelection, Publisher>) selection -> {
                 final Flowable<List<Shade>> shades;
                 if (!selection.instances.isEmpty()) {
                   final AccessoryPriceLoader loader = CacheContext.instance().accessoryPriceLoader();
                   final PartInstance target = selection.instances.get(0);

                   // Shades are loaded with the order, brand and forced VAT options, then
                   // collected into one list per selection.
                   shades = Flowable.<Shade>create(emitter -> loader.loadVersionedShades(
                       configuration,
                       target,
                       chosenOrder,
                       brand,
                       forcedTva,
                       emitter
                   ), BackpressureStrategy.BUFFER).cast(Shade.class).subscribeOn(Schedulers.computation()).toList().toFlowable();
                 } else {
                   shades = Flowable.empty();
                 }
                 return shades;
               }), (BiFunction<PartSelection, List<Shade>, Section>) (selection, shades) -> {
                 final Section section = new Section();
                 section.group = Optional.of(selection);
                 if (selection != null) {
                   // If we have more than one selection, add a selection header.
                   if (shadeOptions.size() > 1) {
                     // A header is created whenever more than one shade option exists, even if
                     // this option has no shades.
                     section.header = Optional
                         .of(new PartChooserItem(selection.index, selection.name));
                   }
                   // Only non-zero indexes with at least one shade get the leading item built from
                   // the index alone.
                   if (selection.index != 0) {
                     if (!shades.isEmpty()) {
                       final PartChooserItem option = new PartChooserItem(selection.index);
                       option.setSectionHeader(section.header);
                       section.items.add(option);
                     }
                   }
                 }
                 // Transform shades into part choice items for the partselection.
                 for (final Shade shade : shades) {
                   final PartChooserItem option = new PartChooserItem(
                       selection == null ? 0 : selection.index, shade);
                   option.setSectionHeader(section.header);
                   section.items.add(option);
                 }
                 return section;
               });

    // Each section header's photo comes from the shade currently applied in that section, matched
    // by section number.
    return flattenSections(sections)
        .map(pairs -> self.attachPhotos(self.findShadeItems(shadeOptions, configuration), pairs));
  }

  /**
   * Unlike findAccessoryItems, this keeps every shade found, one item per matching instance across
   * all selections.
   */
  @Override public List<PartChooserItem> findShadeItems(
      List<PartSelection> selections,
      Configuration configuration) {

    final List<PartChooserItem> result = Lists.newArrayList();

    for (final PartSelection pair : selections) {
      for (final PartInstance instance : pair.instances) {
        final Optional<FurniturePart> current =
            ApplicationController.getConfigurationService().getProjectState()
                .findPart(
                    configuration.instanceId(), instance, ModelType.shade, true);
        if (current.isPresent()) {
          result.add(new PartChooserItem(pair.index, current.get()));
        }
      }
    }
    return result;
  }

  /**
   * Search items come from the first loaded configuration, starting at position 0; with no
   * configurations, an empty list is returned.
   */
  @Override public Single<List<SearchItem>> loadFirstSearchItems() {
    final List<Configuration> pastConfigurations =
        ConfigLoadOptions.loadedConfigurations();
    return pastConfigurations.isEmpty()
        ? Single.just(Lists.<SearchItem>newArrayList())
        : loadSearchItems(pastConfigurations.get(0), 0);
  }

  /**
   * Themes use one selection with index 0, no instances and an empty name; the summary is titled
   * with the theme chooser text.
   */
  @Override public Maybe<PartSelectionSummary> loadThemeOptions() {
    final List<PartSelection> pairs = Lists.newArrayList(
        new PartSelection(
            0,
            Collections.<PartInstance>emptyList(),
            "",
            Optional.<String>absent(),
            true));
    final Optional<String> currentSelectionName =
        Optional.of(Model.instance().text(Strings.PART_CHOOSER_THEME_TITLE));
    return Maybe.just(PartSelectionSummary.direct(pairs, currentSelectionName));
  }

  /**
   * Emits the number of themes available to the first loaded configuration under the given order
   * and brand, or 0 when none are loaded.
   */
  @Override public Single<Long> computeThemeTotal(
      final Optional<List<List<Long>>> chosenOrder,
      final Optional<String> brand) {
    final List<Configuration> pastConfigurations =
        ConfigLoadOptions.loadedConfigurations();
    final Single single;
    if (pastConfigurations.isEmpty()) {
      single = Single.just(0L);
    } else {
      final ThemeRepository loader = CacheContext.instance().themeLoader();
      final Configuration first = pastConfigurations.get(0);
      single = Single.<Long>create(emitter -> ThemeRepository.emitThemeCount(
          loader,
          first,
          chosenOrder,
          brand,
          emitter
      )).cast(Long.class).subscribeOn(Schedulers.computation());
    }
    return single;
  }

  @Override
  public Single<List<PartChooserPair>> loadThemeChoices(
      final Optional<List<List<Long>>> chosenOrder,
      final Optional<String> brand) {
    final List<Configuration> pastConfigurations =
        ConfigLoadOptions.loadedConfigurations();
    final Single sections;
    if (pastConfigurations.isEmpty()) {
      sections = Single.just(Lists.newArrayList());
    } else {
      // Every theme is mapped to an item in section 0 and collected into one headerless section;
      // with no themes, flattenSections drops it and the list is empty.
      sections = flattenSections(
          CacheContext.instance().themeLoader().loadThemes(pastConfigurations.get(0), chosenOrder, brand)
              .map(theme -> new PartChooserItem(0, theme))
              .toList()
              .toFlowable()
              .map(items -> {
                // A single section without header holding every theme.
                final Section section = new Section();
                section.group = Optional.absent();
                section.header = Optional.absent();
                section.items = items;
                return section;
              }));
    }
    return sections;
  }

  @Override public List<PartChooserItem> findThemeItems() {
    final List<Configuration> pastConfigurations =
        ConfigLoadOptions.loadedConfigurations();
    final List<PartChooserItem> result = Lists.newArrayList();
    Optional<Theme> theme = Optional.absent();
    // Example: themes A, A, B give no item; A, A, A gives one item for A.
    if (!pastConfigurations.isEmpty()) {
      // Keep the theme only if every configuration shares it.
      final int size = pastConfigurations.size();
      for (int i = 0; i < size; i++) {
        // Get instance
        final Configuration item = pastConfigurations.get(i);
        if (i == 0) {
          theme = item.themeInstance().theme();
        } else if (!theme.equals(item.themeInstance().theme())) {
          theme = Optional.absent();
          break;
        }
      }
    }
    if (theme.isPresent()) {
      result.add(new PartChooserItem(0, theme.get()));
    }
    return result;
  }

  /**
   * Attaches photos to the given part chooser's choices as a convenience.
   *
   * @param items       List of part items.
   * @param partChoices List of current choices.
   * @return Part chooser choices enhanced with photos (if any)
   */
  @Override public List<PartChooserPair> attachPhotos(
      final Collection<? extends PartChooserItem> items,
      final List<PartChooserPair> partChoices) {
    // Maps section numbers to the parts currently chosen; when two items share a section number,
    // the later one wins.
    final Map<Integer, FurniturePart> map = Maps.newHashMap();
    for (final PartChooserItem item : items) {
      map.put(item.sectionNumber(), item.part());
    }
    for (final PartChooserPair pair : partChoices) {
      if (pair.item.isPresent()) {
        final PartChooserItem header = pair.item.get();
        final FurniturePart part = map.get(header.sectionNumber());
        // Headers with no chosen part, or whose part has no photo, get an explicit absent photo,
        // which overwrites any earlier photo.
        header.setPhoto(part == null || !part.photo().isPresent()
            ? Optional.<String>absent() : Optional.fromNullable(part.photo().get().url()));
      }
    }
    return partChoices;
  }

  /**
   * A mutable holder filled inside the zip functions; flattenSections turns each Section into a
   * PartChooserPair or drops it. Every field starts absent or empty.
   */
  static final class Section {
    private Optional<PartSelection> group;
    private Optional<PartChooserItem> header;
    private List<PartChooserItem> items;

    private Section() {
      group = Optional.absent();
      header = Optional.absent();
      items = Lists.newArrayList();
    }
  }
}
