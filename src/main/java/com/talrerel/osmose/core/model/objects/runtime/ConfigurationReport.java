/*
 * Builds CSV rows that show where the accessories and shades of one furniture configuration sit.
 * generateData reads the configuration and stores raw location strings in two sets. merge adds the
 * sets of another report of the same furniture, and appendFormatedReport turns each stored
 * location into one line and writes the lines in sorted order. toCSV writes a header row and then
 * the lines of every report. generateData or merge must run before formatting, or the report adds
 * no lines.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Zone;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ConfigurationReport implements Serializable {

  private static final char NEW_LINE = '\n';
  private static final String SEPARATOR = ",";
  /**
   * These are sets, so a location reached twice, through two accessories or two merged reports,
   * still gives only one line.
   */
  private final Set<String> accessoryLocations = Sets.newHashSet();
  private final Set<String> shadeLocations = Sets.newHashSet();
  private final Configuration configuration;

  public ConfigurationReport(final Configuration configuration) {
    this.configuration = configuration;
  }

  /** Generate report data for this configuration. */
  public final void generateData() {
    // Get optional accessories list
    if (this.configuration.furniture().assemblyId().isPresent()) {
      // This runs only when the furniture has an assembly id; each accessory's relationship is
      // converted to a raw location string.
      for (final Accessory accessory : this.configuration.accessories().values()) {
        this.accessoryLocations.add(
            this.configuration.partInstanceToRawLocation(
                Modifiable.ModifiableType.ACCESSORIES, accessory.relationship()));
      }
    }

    // Get optional shades list
    if (this.configuration.furniture().getDressingId().isPresent()) {

      // Collect the shade parts of the structure
      final long dressingId = this.configuration.furniture().getDressingId().get();
      final List<PartInstance> furnitureShades = Lists.newArrayList();
      // Structure zones are recorded at level 0 with id -1, while accessory zones below take the
      // accessory's level and relationship id; every part gets the dressing id and the zone id as
      // its compatibility.
      for (final Zone zone :
          this.configuration.structure().<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
        furnitureShades.add(
            PartInstance.from(
                Optional.absent(),
                new PartInstance.PartLocation(
                    0L, -1L, PartInstance.PartTarget.from(zone.materialIds())),
                new PartInstance.PartCompatibility(dressingId, zone.id())));
      }

      // Collect the shade parts of the accessories
      for (final Accessory accessory : this.configuration.accessories().values()) {
        for (final Zone zone : accessory.<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
          furnitureShades.add(
              PartInstance.from(
                  Optional.absent(),
                  new PartInstance.PartLocation(
                      accessory.relationship().location().level,
                      accessory.relationship().id(),
                      PartInstance.PartTarget.from(zone.materialIds())),
                  new PartInstance.PartCompatibility(dressingId, zone.id())));
        }
      }

      // Structure and accessory shade parts go through the same conversion, so equal raw locations
      // collapse into one entry in the set.
      for (final PartInstance fabric : furnitureShades) {
        this.shadeLocations.add(
            this.configuration.partInstanceToRawLocation(
                Modifiable.ModifiableType.SHADES, fabric));
      }
    }
  }

  /** Fills the builder object. */
  public final void appendFormatedReport(final StringBuilder report) {
    // Get escaped values for the current configuration
    final String formatedOptType = escapeCSVString("accessory");
    // The reference and the furniture id are escaped once and reused for every line, since all
    // lines of this report share them.
    final String formatedReference = escapeCSVString(this.configuration.reference());
    final String formatedFurnitureId =
        escapeCSVString(Long.toString(this.configuration.furniture().id()));

    // Cache lines for further sorting
    final List<String> reportLines = Lists.newArrayListWithCapacity(this.accessoryLocations.size() + this.shadeLocations.size());

    // Add all datas to the report
    for (final String location : this.accessoryLocations) {
      final StringBuilder line = new StringBuilder(80);
      line.append(formatedOptType)
          .append(SEPARATOR)
          .append(formatedReference)
          .append(SEPARATOR)
          .append(formatedFurnitureId)
          .append(SEPARATOR)
          .append(escapeCSVString(location));
      reportLines.add(line.toString());
    }
    // Shade lines use the same columns as accessory lines; only the first column differs.
    final String shadeOptType = escapeCSVString("shade");
    for (final String location : this.shadeLocations) {
      final StringBuilder line = new StringBuilder(80);
      line.append(shadeOptType)
          .append(SEPARATOR)
          .append(formatedReference)
          .append(SEPARATOR)
          .append(formatedFurnitureId)
          .append(SEPARATOR)
          .append(escapeCSVString(location));
      reportLines.add(line.toString());
    }

    // Sort lines and append them in the builder
    Collections.sort(reportLines);
    // Lines are sorted as whole strings. Within one report, all quoted "accessory" lines therefore
    // come before the "shade" lines, and lines of one type are ordered by their escaped location.
    for (final String line : reportLines) {
      report.append(line).append(NEW_LINE);
    }
  }

  /** Merges the data of another report of the same furniture into this object. */
  public final void merge(final ConfigurationReport report) {

    // Check that reports apply to same object
    if (report.configuration.furniture().id() != this.configuration.furniture().id()) {
      // Only the furniture ids are compared; this report keeps its own configuration and only
      // takes the other report's location sets.
      throw new IllegalArgumentException("Cannot merge reports of different furnitures.");
    }

    this.accessoryLocations.addAll(report.accessoryLocations);
    this.shadeLocations.addAll(report.shadeLocations);
  }

  /**
   * Writes one header row, then each report's sorted lines in the collection's iteration order; an
   * empty collection yields the header alone. Lines are sorted within each report, not across
   * reports.
   */
  public static String toCSV(final Collection<ConfigurationReport> reports) {
    // This is only an initial capacity; the builder grows as needed.
    final StringBuilder sb = new StringBuilder(reports.size() * 500);

    // Fill CSV with header
    sb.append(escapeCSVString("opt_type"))
        .append(SEPARATOR)
        .append(escapeCSVString("furniture_reference"))
        .append(SEPARATOR)
        .append(escapeCSVString("furniture_id"))
        .append(SEPARATOR)
        .append(escapeCSVString("location"))
        .append(NEW_LINE);

    for (final ConfigurationReport report : reports) {
      report.appendFormatedReport(sb);
    }

    return sb.toString();
  }

  /**
   * Wraps the given value in double quotes, doubling every double quote it contains, so that it
   * can be used as a CSV field. Returns null for a null input.
   */
  public static String escapeCSVString(final String data) {
    final String result;
    // A null input stays null rather than becoming an empty quoted field.
    if (data == null) {
      result = null;
    } else {
      /* Surround the value with quotes and double the inner ones. */
      final StringBuilder newStringBuilder = new StringBuilder(data.length() + 4);
      newStringBuilder.append('\"');
      // A value with no double quote is copied whole; otherwise each quote is written twice, so
      // a"b becomes "a""b" once the outer quotes are added.
      if (data.indexOf('\"') != -1) {
        final int characterCount = data.length();
        for (int i = 0; i < characterCount; ++i) {
          final char c = data.charAt(i);
          if (c == '\"') {
            newStringBuilder.append('\"');
          }
          newStringBuilder.append(c);
        }
      } else {
        newStringBuilder.append(data);
      }

      newStringBuilder.append('\"');
      result = newStringBuilder.toString();
    }
    return result;
  }
}
