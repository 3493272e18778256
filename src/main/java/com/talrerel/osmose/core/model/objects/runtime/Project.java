package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
  private long nextLocalId = -1;
  private final Map<Long, Configuration> configurations = new LinkedHashMap<>();
  private final List<LocalTag> tags = new ArrayList<>();
  private final EnvironmentManager environment = new EnvironmentManager();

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
   * negative local key.
   */
  public long addConfiguration(final Configuration configuration) {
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

  /** A project with the same id, name and photo, holding copies of the configurations. */
  public Project copy() {
    final Project copy = new Project();
    copy.id = id;
    copy.name = name;
    copy.photo = photo;
    copy.nextLocalId = nextLocalId;
    for (final Map.Entry<Long, Configuration> entry : configurations.entrySet()) {
      copy.configurations.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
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
