package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.utils.data.Rotation;
import com.talrerel.osmose.core.utils.data.Transform;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A project: configurations placed together, with a name and a photo. A saved project is known by
 * its id; an unsaved one (id -1) only equals itself.
 */
public class Project implements Serializable, Comparable<Project>, Taggable<LocalTag> {

  private long id = -1;
  private String name = "";
  private Optional<String> photo = Optional.absent();
  /** When the project was made (the screenshot overlay's date). */
  private Date lastUpdateDate = new Date();
  private long nextLocalId = -1;
  private final Map<Long, Configuration> configurations = new LinkedHashMap<>();
  private final List<LocalTag> tags = new ArrayList<>();
  private final EnvironmentManager environment = new EnvironmentManager();
  /** The room stays in the project but is not shown (modes that display no room). */
  private boolean roomHidden;

  public long id() {
    return id;
  }

  public void setId(final long id) {
    this.id = id;
  }

  @Override
  public TaggableType taggableType() {
    return TaggableType.PROJECT;
  }

  @Override
  public long taggableId() {
    return id;
  }

  /** The project's tags, stored by TagStore. */
  @Override
  public List<LocalTag> tags() {
    return tags;
  }

  /** The first of the project's tags in this category, such as its customer's name. */
  public Optional<LocalTag> firstTagOfCategory(final LocalTag.ProjectTagCategory category) {
    for (final LocalTag tag : tags) {
      if (category.dbValue.equals(tag.category())) {
        return Optional.of(tag);
      }
    }
    return Optional.absent();
  }

  /** What the project's furniture is shown in, with its captures. */
  public EnvironmentManager environment() {
    return environment;
  }

  public String name() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public Date getLastUpdateDate() {
    return lastUpdateDate;
  }

  /** The project's own screenshot file. */
  public Optional<String> photo() {
    return photo;
  }

  public void setPhoto(final Optional<String> photo) {
    this.photo = photo;
  }

  /** The project's photo, else the main photo of its first furniture. */
  public Optional<String> mainPhoto() {
    if (photo.isPresent()) {
      return photo;
    }
    for (final Configuration configuration : configurations.values()) {
      if (configuration.furniture() != null) {
        return configuration.furniture().mainPhoto();
      }
    }
    return Optional.absent();
  }

  /**
   * Adds the configuration and returns the key it is found by: its id when it is saved, else a
   * negative local key. A configuration without an instance id gets a free one (-1 is the 3D
   * scene's "nothing selected").
   */
  public long addConfiguration(final Configuration configuration) {
    if (configuration.instanceId() < 0) {
      prepareConfigurationsToAdd(Collections.singletonList(configuration));
    }
    // A project holds one room: a room added takes the place of the one it holds, and shows.
    if (configuration.isRoom() && roomConfiguration(true).isPresent()) {
      configurations.values().remove(roomConfiguration(true).get());
      roomHidden = false;
    }
    final long key = configuration.getId() > 0 ? configuration.getId() : nextLocalId--;
    configurations.put(key, configuration);
    return key;
  }

  /**
   * @param includeRoom whether a room configuration is returned too.
   */
  public Optional<Configuration> getConfiguration(final long key, final boolean includeRoom) {
    final Configuration configuration = configurations.get(key);
    if (configuration == null
        || (!includeRoom && configuration.furniture() != null && configuration.furniture().isRoom())) {
      return Optional.absent();
    }
    return Optional.of(configuration);
  }

  /** A project with the same id, name, photo and environment, holding copies of the configurations. */
  public Project copy() {
    final Project copy = new Project();
    copy.id = id;
    copy.name = name;
    copy.photo = photo;
    copy.lastUpdateDate = lastUpdateDate;
    copy.nextLocalId = nextLocalId;
    copy.roomHidden = roomHidden;
    for (final Map.Entry<Long, Configuration> entry : configurations.entrySet()) {
      copy.configurations.put(entry.getKey(), entry.getValue().copy());
    }
    environment.copyIn(copy.environment);
    return copy;
  }

  /** Adds each configuration, as {@link #addConfiguration(Configuration)} does. */
  public void addConfigurations(final Collection<Configuration> toAdd) {
    for (final Configuration configuration : toAdd) {
      addConfiguration(configuration);
    }
  }

  /**
   * Gives the configurations about to be added to this project instance ids that none of its own
   * configurations holds, so that the 3D scene tells them apart.
   */
  public void prepareConfigurationsToAdd(final Collection<Configuration> toAdd) {
    long next = 0;
    for (final Configuration configuration : configurations.values()) {
      next = Math.max(next, configuration.instanceId() + 1);
    }
    for (final Configuration configuration : toAdd) {
      configuration.setInstanceId(next++);
    }
  }

  /** The configurations that are not rooms. */
  public List<Configuration> basicConfigurations() {
    final List<Configuration> basic = new ArrayList<>();
    for (final Configuration configuration : configurations.values()) {
      if (!configuration.isRoom()) {
        basic.add(configuration);
      }
    }
    return basic;
  }

  /** Whether one of the furniture shows its price. */
  public boolean displayPrice() {
    for (final Configuration configuration : basicConfigurations()) {
      if (configuration.displayPrice()) {
        return true;
      }
    }
    return false;
  }

  /** Whether a furniture comes in several variants (its price is then indicative). */
  public boolean hasConfigurationWithVariants() {
    for (final Configuration configuration : basicConfigurations()) {
      if (configuration.hasFurniture() && configuration.furniture().hasMultipleVariants()) {
        return true;
      }
    }
    return false;
  }

  /** The total of the furniture showing their price, in the catalog's money. */
  public String getTotalPriceAsStringWithMoneySymbol() {
    BigDecimal total = BigDecimal.ZERO;
    Catalog catalog = null;
    for (final Configuration configuration : basicConfigurations()) {
      if (configuration.hasFurniture() && configuration.displayPrice()) {
        total = total.add(configuration.prices().total());
        catalog = configuration.furniture().catalog();
      }
    }
    return catalog == null ? "" : Model.instance().priceAsStringWithMoneySymbol(catalog, total);
  }

  /** @param includeHidden whether a hidden room is returned too. */
  public Optional<Configuration> roomConfiguration(final boolean includeHidden) {
    if (roomHidden && !includeHidden) {
      return Optional.absent();
    }
    for (final Configuration configuration : configurations.values()) {
      if (configuration.isRoom()) {
        return Optional.of(configuration);
      }
    }
    return Optional.absent();
  }

  public boolean hasHiddenRoomConfiguration() {
    return roomHidden && roomConfiguration(true).isPresent();
  }

  public void hideRoomConfiguration() {
    roomHidden = true;
  }

  /** Removes the configurations and empties the environment. */
  public void clear() {
    configurations.clear();
    roomHidden = false;
    new EnvironmentManager().copyIn(environment);
  }

  /** Forgets the saved ids of the project and its configurations, so that saving creates rows. */
  public void removeAllIds() {
    id = -1;
    final List<Configuration> held = new ArrayList<>(configurations.values());
    configurations.clear();
    for (final Configuration configuration : held) {
      configuration.setId(-1);
      addConfiguration(configuration);
    }
    environment.whitePageDraft().removeAllIds();
  }

  /**
   * Puts the configuration with this instance id where the user moved it (the rotation is kept as
   * the placement's colour channels, x to red ... w to alpha). Absent when the project has no such
   * configuration; else the configuration and whether its placement changed.
   */
  public Optional<Pair<Configuration, Boolean>> moveConfiguration(final long instanceId,
      final Transform transform) {
    for (final Configuration configuration : configurations.values()) {
      if (configuration.instanceId() == instanceId) {
        final Rotation rotation = transform.rotation;
        final Placement placement = new Placement(transform.position,
            new Color2(rotation.x, rotation.y, rotation.z, rotation.w));
        final boolean moved = !placement.equals(configuration.transformations());
        configuration.setTransformations(placement);
        return Optional.of(new Pair<>(configuration, moved));
      }
    }
    return Optional.absent();
  }

  public Collection<Configuration> allConfigurations() {
    return Collections.unmodifiableCollection(configurations.values());
  }

  @Override
  public boolean equals(final Object other) {
    return this == other || (id != -1 && other instanceof Project && ((Project) other).id == id);
  }

  @Override
  public int hashCode() {
    return id == -1 ? System.identityHashCode(this) : Comparisons.hash(0, id);
  }

  /** By name, then id. */
  @Override
  public int compareTo(final Project other) {
    final int compare = Comparisons.compareStrings(name, other.name);
    return compare != 0 ? compare : Long.compare(id, other.id);
  }
}
