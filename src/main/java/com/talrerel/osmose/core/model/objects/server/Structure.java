/*
 * Describes a catalog structure. Its scalar attributes are copied once from a mutable
 * StructureTempData holder and then kept in final fields, while its typed data, accessory
 * locations and shade zones live in mutable collections that are returned directly by the getters.
 * linkTo attaches a Configuration, and catalog() and containerId() read from it, so they give null
 * or absent until it is called. The static helpers turn booleans into bitmasks, and
 * transformationFlag() and supportFromDBFlag() decode such masks back into permissions and surface
 * types.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.geometry.SurfaceType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Structure implements Modifiable, Modelable, TypedDataable, Serializable {
  /**
   * Mutable holder that the constructor reads field by field; fields left unset stay null or zero
   * unless initAsEmpty is called first.
   */
  public static class StructureTempData {
    public long id;
    public String name;
    public String reference;

    public BigDecimal price;
    public int catalogId;

    public BigDecimal surface;
    public ShadeOpacityStyle shadeOpacityStyle;
    public ShadeRotationStyle shadeRotationStyle;
    public boolean isRoom;
    public SurfaceType support;
    public int transformations;
    public boolean isShelf;
    public boolean needsShelf;

    /**
     * Sets sentinel values: -1 for the ids, zero for the amounts, floor support, and DEFAULT_FLAG
     * so that every transformation is allowed.
     */
    public final void initAsEmpty() {
      id = -1;
      name = "";
      reference = "";
      price = BigDecimal.ZERO;
      catalogId = -1;
      surface = BigDecimal.ZERO;
      shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
      shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
      isRoom = false;
      support = SurfaceType.floor;
      transformations = DEFAULT_FLAG;
      isShelf = false;
      needsShelf = false;
    }
  }

  /** GETTERS & SETTERS & MANAGMENT */

  public final Structure copy() {
    // The copy keeps the same id, so by equals() it is equal to this structure.
    final StructureTempData tempData = new StructureTempData();
    tempData.id = id;
    tempData.name = name;
    tempData.price = price;
    tempData.catalogId = catalogId;
    tempData.reference = reference;
    tempData.surface = surface;
    tempData.shadeOpacityStyle = shadeOpacityStyle;
    tempData.shadeRotationStyle = shadeRotationStyle;
    tempData.isRoom = isRoom;
    tempData.support = support;
    tempData.transformations = transformationFlag;
    tempData.isShelf = isShelf;
    tempData.needsShelf = needsShelf;

    final Structure copy = new Structure(tempData);
    // The new lists and maps hold the same TypedData and BaseTarget references as this structure,
    // so changing one of those objects is seen by both. The linked configuration is not carried
    // over.
    copy.models.clear();
    copy.models.addAll(models);
    copy.locations.clear();
    copy.locations.putAll(locations);
    copy.zones.clear();
    copy.zones.putAll(zones);

    return copy;
  }

  /**
   * Only stores the reference; catalog() and containerId() read it each time they are called.
   */
  public void linkTo(final Configuration config) {
    linkedConfig = config;
  }

  public long id() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getCatalogId() {
    return catalogId;
  }

  public BigDecimal getPrice() {
    return price;
  }

  public String getReference() {
    return reference;
  }

  /**
   * Wrapped because a temp holder that skipped initAsEmpty leaves surface null.
   */
  public Optional<BigDecimal> surface() {
    return Optional.fromNullable(surface);
  }

  public ShadeOpacityStyle shadeOpacityStyle() {
    return shadeOpacityStyle;
  }

  public ShadeRotationStyle shadeRotationStyle() {
    return shadeRotationStyle;
  }

  public boolean isRoom() {
    return isRoom;
  }

  /**
   * Returns true at the first model whose document is PARAM; an empty model list gives false.
   */
  public boolean isParametric() {
    for (final TypedData typedData : models) {
      if (typedData.document().fileType().equals(FileType.PARAM)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps only the three known bits and treats an empty result as everything allowed. For example,
   * a stored 5 stays 5, while a stored 0 or 8 becomes 0 and then DEFAULT_FLAG (7).
   */
  public int transformationFlag() {
    int result = 0;
    if ((transformationFlag & MOVE_FLAG) == MOVE_FLAG) {
      result |= MOVE_FLAG;
    }
    if ((transformationFlag & UP_FLAG) == UP_FLAG) {
      result |= UP_FLAG;
    }
    if ((transformationFlag & ROTATE_FLAG) == ROTATE_FLAG) {
      result |= ROTATE_FLAG;
    }
    if (result == 0) {
      result = DEFAULT_FLAG;
    }
    return result;
  }

  /**
   * For example, (true, false, true) gives 1|4 = 5. All false gives 0, which transformationFlag()
   * reads back as DEFAULT_FLAG.
   */
  public static int dbTransformationFlagFromBooleans(boolean move, boolean up, boolean rotate) {
    int result = 0;
    if (move) result |= MOVE_FLAG;
    if (up) result |= UP_FLAG;
    if (rotate) result |= ROTATE_FLAG;
    return result;
  }

  public SurfaceType support() {
    return support;
  }

  /**
   * Traced outcomes: 3 gives floor_and_wall, 7 gives floor_or_wall_or_ceiling, 5 (floor and
   * ceiling) gives floor, 6 gives wall_or_ceiling, 4 gives ceiling, and 0 gives floor.
   */
  public static SurfaceType supportFromDBFlag(final int flag) {
    final boolean floor = (flag & FLOOR_FLAG) == FLOOR_FLAG;
    final boolean wall = (flag & WALL_FLAG) == WALL_FLAG;
    final boolean ceiling = (flag & CEILING_FLAG) == CEILING_FLAG;
    if (floor) {
      if (wall) return ceiling ? SurfaceType.floor_or_wall_or_ceiling : SurfaceType.floor_and_wall;
      return SurfaceType.floor;
    }
    if (wall) return ceiling ? SurfaceType.wall_or_ceiling : SurfaceType.wall;
    return ceiling ? SurfaceType.ceiling : SurfaceType.floor;
  }

  /**
   * The parameters come in wall, floor, ceiling order, but the bits are floor=1, wall=2,
   * ceiling=4. For example, (wall=true, floor=true, ceiling=false) gives 3.
   */
  public static int dbSupportFlagFromBooleans(boolean wall, boolean floor, boolean ceiling) {
    int result = 0;
    if (floor) result |= FLOOR_FLAG;
    if (wall) result |= WALL_FLAG;
    if (ceiling) result |= CEILING_FLAG;
    return result;
  }

  public final boolean isShelf() {
    return isShelf;
  }

  public final boolean needsShelf() {
    return needsShelf;
  }

  /** TypedDataable IMPLEMENTATION */
  @Override
  public List<TypedData> getTypedDatas() {
    // Returns the live list, so a caller that edits it changes this structure's models.
    return models;
  }

  @Override
  public List<Document> getDocuments(final FileType fileType) {
    return TypedData.documentsFor(models, fileType);
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_STRUCTURE, id);
  }

  @Override
  public Catalog catalog() {
    // Null until linkTo has been called with a configuration.
    return linkedConfig == null ? null : linkedConfig.furniture().catalog();
  }

  @Override
  public Optional<Long> containerId(final ModifiableType modifiableType) {
    // An unlinked structure has no container. Accessories belong to the furniture's assembly and
    // shades to its dressing.
    if (linkedConfig == null) {
      return Optional.absent();
    }
    switch (modifiableType) {
      case ACCESSORIES:
        return linkedConfig.furniture().assemblyId();
      case SHADES:
        return linkedConfig.furniture().getDressingId();
      default:
        return Optional.absent();
    }
  }

  @Override
  public Map<Long, ? super BaseTarget> targets(final ModifiableType modifiableType) {
    // Returns the live map, so callers can mutate locations or zones through it. Any other type
    // gets an empty immutable map.
    switch (modifiableType) {
      case ACCESSORIES:
        return locations;
      case SHADES:
        return zones;
      default:
        return Collections.emptyMap();
    }
  }

  @Override
  public <T extends BaseTarget> List<T> allTargets(final ModifiableType modifiableType) {
    switch (modifiableType) {
      case ACCESSORIES:
        // Gives a snapshot list of the values. The cast is unchecked, so T must match the stored
        // target type or the caller fails on element access.
        return new ArrayList<>((Collection<T>) locations.values());
      case SHADES:
        return new ArrayList<>((Collection<T>) zones.values());
    }
    return Collections.emptyList();
  }

  @Override
  public <T extends BaseTarget> Collection<T> filteredTargets(
      final ModifiableType modifiableType, final String... tags) {
    switch (modifiableType) {
      case ACCESSORIES:
        // Tag matching is delegated to BaseTarget.targets over the map that matches the type; any
        // other type gives an empty list.
        return (Collection<T>) BaseTarget.targets(locations, tags);
      case SHADES:
        return (Collection<T>) BaseTarget.targets(zones, tags);
    }
    return Collections.emptyList();
  }

  @Override
  public <T extends BaseTarget> Collection<T> overridableTargets(
      final ModifiableType modifiableType, final String... tags) {
    switch (modifiableType) {
      case ACCESSORIES:
        // Same routing as filteredTargets, but it selects targets through
        // BaseTarget.overridableTargets.
        return (Collection<T>) BaseTarget.overridableTargets(locations, tags);
      case SHADES:
        return (Collection<T>) BaseTarget.overridableTargets(zones, tags);
    }
    return Collections.emptyList();
  }

  @Override
  public Optional<AssemblyLocation> parentLocation() {
    return Optional.absent();
  }

  @Override
  public boolean equals(Object o) {
    // Equality uses only the exact class and the id: a subclass instance is never equal, and a
    // copy always is.
    return (o != null && o.getClass() == Structure.class && ((Structure) o).id == id);
  }

  @Override
  public int hashCode() {
    // Derived from id alone, which matches equals().
    return Comparisons.hash(0, id);
  }

  /**
   * Copies scalars only; the three collections start empty.
   */
  public Structure(final StructureTempData tempData) {
    id = tempData.id;
    name = tempData.name;
    price = tempData.price;
    catalogId = tempData.catalogId;
    reference = tempData.reference;
    surface = tempData.surface;
    shadeOpacityStyle = tempData.shadeOpacityStyle;
    shadeRotationStyle = tempData.shadeRotationStyle;
    isRoom = tempData.isRoom;
    support = tempData.support;
    transformationFlag = tempData.transformations;
    isShelf = tempData.isShelf;
    needsShelf = tempData.needsShelf;
  }

  /**
   * Typed data whose documents drive isParametric() and getDocuments().
   */
  private final List<TypedData> models = Lists.newArrayList();
  /**
   * Accessory targets keyed by id, served for ModifiableType.ACCESSORIES.
   */
  private final Map<Long, BaseTarget> locations = Maps.newHashMap();
  /**
   * Shade targets keyed by id, served for ModifiableType.SHADES.
   */
  private final Map<Long, BaseTarget> zones = Maps.newHashMap();
  private Configuration linkedConfig;
  private final long id;
  private final String name;
  private final BigDecimal price;
  private final int catalogId;
  private final String reference;
  private final BigDecimal surface;
  private final ShadeOpacityStyle shadeOpacityStyle;
  private final ShadeRotationStyle shadeRotationStyle;
  private final boolean isRoom;
  private final SurfaceType support;
  private final int transformationFlag;
  private final boolean isShelf;
  private final boolean needsShelf;

  /**
   * Bits of the transformation mask; DEFAULT_FLAG combines all three into 7.
   */
  private static final int MOVE_FLAG = 1;
  private static final int UP_FLAG = 2;
  private static final int ROTATE_FLAG = 4;
  private static final int DEFAULT_FLAG = MOVE_FLAG | UP_FLAG | ROTATE_FLAG;

  /**
   * Bits of the support mask read by supportFromDBFlag.
   */
  private static final int FLOOR_FLAG = 1;
  private static final int WALL_FLAG = 2;
  private static final int CEILING_FLAG = 4;
}
