package com.talrerel.osmose.core.model.interfaces.parts;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Where a part stands in a configuration: its instance id, its location (level, parent instance,
 * targets) and its compatibility (container and target ids). Parts are keyed by it, so equality
 * covers all three.
 */
public final class PartInstance implements Serializable, Comparable<PartInstance> {

  private final long id;
  private PartLocation location;
  private final PartCompatibility compatibility;

  private PartInstance(final long id, final PartLocation location, final PartCompatibility compatibility) {
    this.id = id;
    this.location = location;
    this.compatibility = compatibility;
  }

  /**
   * Without an instance id, the id is computed from the location and the compatibility, so the
   * same place always gives the same id.
   */
  public static PartInstance from(
      final Optional<Long> instanceId, final PartLocation location, final PartCompatibility compatibility) {
    final long id = instanceId.isPresent()
        ? instanceId.get()
        : Comparisons.hash(Comparisons.hash(0L, location), compatibility);
    return new PartInstance(id, location, compatibility);
  }

  /**
   * A part of the legacy accessory system: known by its target id (the accessory's id, which its
   * children name as their parent) and compatible with that target only.
   */
  public static PartInstance oldAccessorySystem(final long targetId, final PartLocation location) {
    return from(Optional.of(targetId), location, new PartCompatibility(-1L, targetId));
  }

  /**
   * A place of the legacy accessory system whose target is not known yet: the location alone,
   * with no container and no target.
   */
  public static PartInstance oldAccessorySystemPartial(final PartLocation location) {
    return from(Optional.<Long>absent(), location, new PartCompatibility(-1L, -1L));
  }

  public long id() {
    return id;
  }

  /** Moves the part to another level, keeping its parent and targets. */
  public void overrideLocationLevelWith(final long level) {
    location = new PartLocation(level, location.parentId, location.targets);
  }

  public PartLocation location() {
    return location;
  }

  public PartCompatibility compatibility() {
    return compatibility;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof PartInstance
        && ((PartInstance) other).id == id
        && Comparisons.equal(((PartInstance) other).location, location)
        && Comparisons.equal(((PartInstance) other).compatibility, compatibility);
  }

  @Override
  public int hashCode() {
    return Comparisons.hash(Comparisons.hash(Comparisons.hash(0, id), location), compatibility);
  }

  /** By level, then parent, then instance id. */
  @Override
  public int compareTo(final PartInstance other) {
    int compare = Long.compare(location.level, other.location.level);
    if (compare == 0) compare = Long.compare(location.parentId, other.location.parentId);
    return compare == 0 ? Long.compare(id, other.id) : compare;
  }

  @Override
  public String toString() {
    return "PartInstance " + id + " " + location + " " + compatibility;
  }

  /**
   * Level 0 is the structure; an accessory sits one level below its parent. A parent id of -1
   * means the part is on the structure.
   */
  public static final class PartLocation implements Serializable {
    public final long level;
    public final long parentId;
    public final List<PartTarget> targets;
    public final List<String> targetsFor3D;

    public PartLocation(final long level, final long parentId, final List<PartTarget> targets) {
      this.level = level;
      this.parentId = parentId;
      this.targets = Collections.unmodifiableList(Lists.newArrayList(targets));
      final List<String> names = Lists.newArrayListWithCapacity(targets.size());
      for (final PartTarget target : targets) {
        names.add(target.targetFor3D());
      }
      this.targetsFor3D = Collections.unmodifiableList(names);
    }

    /** The first target, where the part is anchored; null without targets. */
    public PartTarget firstTargetAsAnchor() {
      return targets.isEmpty() ? null : targets.get(0);
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof PartLocation
          && ((PartLocation) other).level == level
          && ((PartLocation) other).parentId == parentId
          && targets.equals(((PartLocation) other).targets);
    }

    @Override
    public int hashCode() {
      return Comparisons.hash(Comparisons.hash(Comparisons.hash(0, level), parentId), targets);
    }

    @Override
    public String toString() {
      return "level " + level + " on " + parentId + " at " + targetsFor3D;
    }
  }

  /** The container (assembly or dressing) and the target on it the part is compatible with. */
  public static final class PartCompatibility implements Serializable {
    public final long containerId;
    public final long targetId;

    public PartCompatibility(final long containerId, final long targetId) {
      this.containerId = containerId;
      this.targetId = targetId;
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof PartCompatibility
          && ((PartCompatibility) other).containerId == containerId
          && ((PartCompatibility) other).targetId == targetId;
    }

    @Override
    public int hashCode() {
      return Comparisons.hash(Comparisons.hash(0, containerId), targetId);
    }

    @Override
    public String toString() {
      return "target " + targetId + " of " + containerId;
    }
  }

  /**
   * A named target: an assembly location's internal id or a zone's material id. A global target
   * is named the same in every 3D model.
   */
  public static final class PartTarget implements Serializable {
    private final String target;
    private final boolean global;
    private final Optional<String> suffix;

    private PartTarget(final String target, final boolean global) {
      this(target, global, Optional.<String>absent());
    }

    private PartTarget(final String target, final boolean global, final Optional<String> suffix) {
      this.target = target;
      this.global = global;
      this.suffix = suffix;
    }

    public static List<PartTarget> fromAsList(final boolean global, final String target) {
      return Lists.newArrayList(new PartTarget(target, global));
    }

    /** A target with the suffix of its incremental anchor, if any. */
    public static List<PartTarget> fromAsList(final String target, final Optional<String> suffix) {
      return Lists.newArrayList(new PartTarget(target, false, suffix));
    }

    public static List<PartTarget> fromAsList(final Optional<String> target, final Optional<String> suffix) {
      return fromAsList(target.orNull(), suffix);
    }

    public Optional<String> suffix() {
      return suffix;
    }

    public static List<PartTarget> from(final List<String> targets) {
      return from(false, targets);
    }

    public static List<PartTarget> from(final boolean global, final List<String> targets) {
      final List<PartTarget> result = Lists.newArrayListWithCapacity(targets.size());
      for (final String target : targets) {
        result.add(new PartTarget(target, global));
      }
      return result;
    }

    /** The target's name in the 3D model: the target followed by its suffix. */
    public String targetFor3D() {
      return target != null && suffix.isPresent() ? target + suffix.get() : target;
    }

    public String targetForCompatibility() {
      return target;
    }

    @Override
    public boolean equals(final Object other) {
      return other instanceof PartTarget
          && ((PartTarget) other).global == global
          && Comparisons.equal(((PartTarget) other).target, target)
          && Comparisons.equal(((PartTarget) other).suffix, suffix);
    }

    @Override
    public int hashCode() {
      return Comparisons.hash(Comparisons.hash(Comparisons.hash(0, target), global), suffix);
    }

    @Override
    public String toString() {
      return target;
    }
  }
}
