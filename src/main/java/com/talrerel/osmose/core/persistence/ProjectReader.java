package com.talrerel.osmose.core.persistence;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.dao.local.ProjectDao;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.e.geometry.Vector3f;
import com.talrerel.osmose.core.e.json.JsonNode;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * Reads the projects of a project file, as ScriptController.saveProject writes it with
 * ProjectSerializer, and builds their configurations from the catalog cache.
 */
public final class ProjectReader extends AbstractCache {

  private final JsonNode tree;

  public ProjectReader(final CacheContext context, final JsonNode tree) {
    super(context);
    this.tree = tree;
  }

  /**
   * The projects of the file that ProjectDao.queryProjects would select: the one with the given
   * id, those matching every text of the search. A file holds no tags and no hidden project, so
   * only the name can match.
   */
  public List<Project> readProjects(
      final Optional<Long> projectId,
      final boolean showHidden,
      final Optional<SearchValueByType<ProjectDao.SearchField>> search) {
    final List<Project> projects = Lists.newArrayList();
    for (final JsonNode node : children(tree, "project")) {
      final Project project = readProject(node);
      boolean matches = !projectId.isPresent() || projectId.get() == project.id();
      if (search.isPresent()) {
        for (final Map.Entry<ProjectDao.SearchField, String> field : search.get().stringFields().entrySet()) {
          matches &= field.getKey() == ProjectDao.SearchField.NAME && field.getValue().equals(project.name());
        }
      }
      if (matches) {
        projects.add(project);
      }
    }
    return projects;
  }

  /** A project with its name and the configurations whose furniture is in the catalog. */
  private Project readProject(final JsonNode node) {
    final Project project = new Project();
    project.setName(value(node, "name").or(""));
    for (final JsonNode configurationNode : elements(node, "configurations")) {
      final List<Float> placement = Lists.newArrayList();
      for (final JsonNode coordinate : elements(configurationNode, "placement")) {
        placement.add(Float.parseFloat(coordinate.value()));
      }
      final Optional<Configuration> configuration = context.configurations().loadConfiguration(
          Long.parseLong(value(configurationNode, "furniture_id").or("-1")),
          new Placement(
              new Vector3f(placement.get(0), placement.get(1), placement.get(2)),
              new Color2(placement.get(3), placement.get(4), placement.get(5), placement.get(6))),
          parts(configurationNode, "accessories"),
          parts(configurationNode, "shades"));
      if (configuration.isPresent()) {
        configuration.get().setInstanceId(Long.parseLong(value(configurationNode, "instance_id").get()));
        project.addConfiguration(configuration.get());
      }
    }
    return project;
  }

  /** The (id, raw location) pairs of the parts listed under the name. */
  private static List<Pair<Long, String>> parts(final JsonNode node, final String name) {
    final List<Pair<Long, String>> parts = Lists.newArrayList();
    for (final JsonNode part : elements(node, name)) {
      parts.add(new Pair<>(Long.parseLong(value(part, "id").get()), value(part, "location").get()));
    }
    return parts;
  }

  /** The elements of the array under the name; none when the writer left an empty one out. */
  private static List<JsonNode> elements(final JsonNode node, final String name) {
    final List<JsonNode> elements = Lists.newArrayList();
    for (final JsonNode array : children(node, name)) {
      elements.addAll(array.children());
    }
    return elements;
  }

  private static Optional<String> value(final JsonNode node, final String name) {
    final List<JsonNode> attributes = children(node, name);
    return attributes.isEmpty() ? Optional.<String>absent() : Optional.fromNullable(attributes.get(0).value());
  }

  private static List<JsonNode> children(final JsonNode node, final String name) {
    final List<JsonNode> children = Lists.newArrayList();
    if (node.children() != null) {
      for (final JsonNode child : node.children()) {
        if (Objects.equal(name, child.name())) {
          children.add(child);
        }
      }
    }
    return children;
  }
}
