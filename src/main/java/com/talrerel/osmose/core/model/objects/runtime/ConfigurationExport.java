package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.util.Formats;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Exporter which collects the target information of the parts of a configuration.
 */
public class ConfigurationExport implements Serializable {
  /**
   * The prefixes keep accessory and shade folders for the same target name apart.
   */
  private static final String ACCESSORY_PREFIX = "accessory_";
  private static final String SHADE_PREFIX = "shade_";

  private final Configuration configuration;

  /**
   * Generates and returns the export information on the parts of the given configuration.
   *
   * @param configuration The configuration from which all information must be exported.
   * @return A non null list of data to export.
   */
  public static List<ExportItem> exportDataFor(final Configuration configuration) {
    final ConfigurationExport configurationExport = new ConfigurationExport(configuration);
    return configurationExport.exportData();
  }

  /**
   * @param configuration The configuration whose parts are exported.
   */
  private ConfigurationExport(final Configuration configuration) {
    this.configuration = configuration;
  }

  private List<ExportItem> exportData() {
    // An empty reference is replaced by "noref" for the directory name.
    final String reference =
        (configuration.reference().isEmpty()) ? "noref" : configuration.reference();
    final String dir =
        Model.files().externalFileFor(ExternalDirectoryType.DOWNLOADS, reference);

    final ArrayList<ExportItem> items = Lists.newArrayList();
    // Requires a structure. Parent id -1 selects the parts placed directly on the structure.
    generateItems(
        items,
        configuration.structure().getReference(),
        configuration.structure(),
        Optional.of(-1L),
        dir);
    return items;
  }

  /**
   * Recursively builds the export items of the given object and of its children parts.
   *
   * @param items    List of items to insert.
   * @param ref      Reference of the exported object.
   * @param object   Object whose typed data files are exported.
   * @param parentId Instance id whose child parts are exported. If not present, no child is
   *                 exported.
   * @param dir      Directory of the exported item.
   */
  private void generateItems(
      final List<ExportItem> items,
      final String ref,
      final TypedDataable object,
      final Optional<Long> parentId,
      final String dir) {

    final List<BasePart> parts = Lists.newArrayList();
    // Accessories are listed before shades.
    if (parentId.isPresent()) {
      parts.addAll(configuration.accessoriesOnParent(parentId.get()));
      parts.addAll(configuration.shadesOnParent(parentId.get()));
    }

    // Generate all items on the current structure.
    final ExportItem item = new ExportItem(dir, ref);
    for (final TypedData td : object.getTypedDatas()) {
      item.files.add(Model.files().fileNoDownload(td.document()));
    }
    items.add(item);

    // Generate all children part items now.
    for (final BasePart part : parts) {
      final List<String> targets = part.relationship().location().targetsFor3D;

      final Optional<Long> p;
      final String prefix;
      // Only accessories carry a parent id into the recursion; shades are exported without
      // children.
      if (part.partType().equals(ModelType.accessory)) {
        p = Optional.of(part.relationship().id());
        prefix = ACCESSORY_PREFIX;
      } else {
        p = Optional.absent();
        prefix = SHADE_PREFIX;
      }

      // Each target of a part yields its own folder and its own recursive export, so a part with
      // two targets appears twice.
      for (final String target : targets) {
        final String targetFolderName = Formats.sanitizeFileName(prefix + target);
        item.addMatchingFor(targetFolderName, target);
        // Compute the destination path.
        final String dest = Model.files().file(dir, targetFolderName);
        generateItems(items, part.reference(), part, p, dest);
      }
    }
  }

  /**
   * Model held for an exporting information.
   */
  public static class ExportItem {
    /**
     * A set, so equal file names are listed once.
     */
    public final Set<String> files = Sets.newHashSet();
    public final String folder;
    public final String fileName;
    private final StringBuilder fileContent = new StringBuilder(150);

    private ExportItem(final String dir, final String ref) {
      folder = dir;
      // A ref "X" gives "__X.txt" if sanitizing leaves it unchanged, with content starting
      // "item_reference : X".
      fileName = "__" + Formats.sanitizeFileName(ref) + ".txt";
      fileContent.append("item_reference : ").append(ref).append('\n');
    }

    /**
     * One line per child target, mapping the sanitized folder name to the raw target.
     */
    private void addMatchingFor(final String extTarget, final String orTarget) {
      fileContent.append(extTarget).append(" -> ").append(orTarget).append('\n');
    }

    public final String fileContent() {
      return fileContent.toString();
    }
  }
}
