package com.talrerel.osmose.core.model.objects.runtime.views.configuration;

import static com.talrerel.osmose.core.util.Comparisons.equal;
import static com.talrerel.osmose.core.util.Comparisons.hash;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView.ProjectRecapDetailType;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;

import java.util.List;

/**
 * Heading line above the accessories of a configuration, with the assembly theme's name if any.
 */
public class ConfigurationViewAccessoryHeader extends _ConfigurationViewItem {
  /**
   * Assembly theme of the configuration, if any.
   */
  private final Optional<AssemblyTheme> theme;

  /**
   * List of accessories contained in the recap.
   */
  private final List<Accessory> accessories;

  public ConfigurationViewAccessoryHeader(final Configuration forConfiguration, final List<Accessory> accessoriesInConfiguration) {
    super(ProjectRecapDetailType.ACCESSORY_HEADER, forConfiguration);
    theme = forConfiguration.assemblyThemeInstance().theme();
    accessories = accessoriesInConfiguration;
  }

  /**
   * Formats current header.
   * @param usage Header's usage.
   * @return Formatted header. In HTML if usage is EMAIL.
   */
  public String title(final Usage usage) {
    final StringBuilder html = new StringBuilder(30);
    final boolean named = theme.isPresent() && theme.get().name() != null && !theme.get().name().isEmpty();
    if (usage == Usage.EMAIL) {
      html.append("<h3>");
      if (named) {
        html.append(Model.instance().text(Strings.RECAP_ASSEMBLY_THEME_HEADER)).append(" : ").append(theme.get().name());
      } else {
        html.append(Model.instance().text(Strings.RECAP_ACCESSORY_HEADER));
      }
      html.append("</h3>");
    } else {
      html.append(named ? theme.get().name() : Model.instance().text(Strings.RECAP_ACCESSORY_HEADER));
    }
    return html.toString();
  }

  @Override
  protected boolean equalsInternal(final _ConfigurationViewItem other) {
    final ConfigurationViewAccessoryHeader otherHeader = (ConfigurationViewAccessoryHeader) other;
    return equal(accessories, otherHeader.accessories) && equal(theme, otherHeader.theme);
  }

  @Override
  public int hashCode() {
    return hash(hash(super.hashCode(), accessories), theme);
  }

  @Override
  protected int compareToInternal(final _ConfigurationViewItem other) {
    // Accessory headers are not ordered among themselves.
    return 0;
  }
}
