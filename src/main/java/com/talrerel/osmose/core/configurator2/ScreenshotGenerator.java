/*
 * Builds the text overlay drawn over screenshots and holds the request, type and mode types used
 * around it. createOverlay reads the int mode from the application settings and fills a new
 * ScreenshotOverlay through one of the helpers. It then hands the overlay to a FlowableEmitter as
 * a single item followed by completion, or reports an error. The helpers write into numbered rows
 * of the overlay with setTitle, setSubtitle and setDetails. addShadeLines gets its shade summaries
 * from describeShades, which queries the catalog tag table.
 */
package com.talrerel.osmose.core.configurator2;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.StringBuilder;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.toolbox.ScreenshotController;
import com.talrerel.osmose.core.formatting.dates.DateFormatter;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.visualization.gdxengine.overlay.ScreenshotOverlay;

import io.reactivex.FlowableEmitter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class ScreenshotGenerator {
  /**
   * Builds the overlay matching the current screenshot mode and emits it, then completes.
   */
  public static void createOverlay(final Project project, final FlowableEmitter emitter) {
    try {
      final ScreenshotOverlay screenshotOverlay = new ScreenshotOverlay();
      // The DEFAULT mode and any unknown value reach the default branch, so the overlay is emitted
      // with nothing set on it.
      switch (ApplicationController.getSettings().screenshotMode()) {
        case ScreenshotMode.PROJECT_INFO: {
          // addOverlayFooter hides the lines, so setLinesVisible(true) must come after it for the
          // rows below to show.
          addOverlayFooter(screenshotOverlay);
          screenshotOverlay.setLinesVisible(true);
          // Row 0 carries the title and the customer detail, and row 1 the login detail; a missing
          // tag just leaves its detail empty.
          screenshotOverlay.setTitle(0, project.name());
          screenshotOverlay.setDate(DateFormatter.format(project.getLastUpdateDate()));
          final Optional<LocalTag> customerTag =
              project.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME);
          if (customerTag.isPresent()) {
            screenshotOverlay.setDetails(0, Model.instance().text(Strings.SCREENSHOT_PROJECT_CUSTOMER) + " "
                + customerTag.get().name());
          }
          final Optional<LocalTag> loginTag =
              project.firstTagOfCategory(LocalTag.ProjectTagCategory.USER_LOGIN);
          if (loginTag.isPresent()) {
            screenshotOverlay.setDetails(1, Model.instance().text(Strings.SCREENSHOT_PROJECT_LOGIN) + " "
                + loginTag.get().name());
          }
          break;
        }
        case ScreenshotMode.CONFIGURATIONS:
          addBasicConfigurations(screenshotOverlay, project, false);
          break;
        case ScreenshotMode.CONFIGURATIONS_WITH_THEMES:
          addBasicConfigurations(screenshotOverlay, project, true);
          break;
        case ScreenshotMode.NONE:
          addOverlayFooter(screenshotOverlay);
          break;
        case ScreenshotMode.FURNITURE_SHADES:
          addShadeLines(screenshotOverlay, project);
          break;
        default:
          break;
      }
      // When the subscriber cancelled while the overlay was being built, nothing is emitted and
      // the overlay is dropped.
      if (!emitter.isCancelled()) {
        emitter.onNext(screenshotOverlay);
        emitter.onComplete();
      }
    } catch (Exception e) {
      emitter.onError(e);
    }
  }

  public static void addOverlayFooter(final ScreenshotOverlay screenshotOverlay) {
    screenshotOverlay.setLinesVisible(false);
    screenshotOverlay.setFooter(Model.instance().text(Strings.SCREENSHOT_OVERLAY));
  }

  /**
   * Overlay that gives information about the configuration.
   *
   * <p>List the furniture and their respective default configurations.
   */
  public static void addBasicConfigurations(
      final ScreenshotOverlay screenshotOverlay,
      final Project project,
      final boolean isDetailed
  ) {
    // Rows follow the iteration order of basicConfigurations, one per configuration, with counter
    // as the row index.
    screenshotOverlay.setLinesVisible(true);
    int counter = 0;
    for (final Configuration basicConfiguration : project.basicConfigurations()) {
      screenshotOverlay.setTitle(counter, basicConfiguration.furniture().name());
      screenshotOverlay.setSubtitle(counter, basicConfiguration.reference());
      if (isDetailed && basicConfiguration.themeInstance().theme().isPresent()) {
        final Theme theme = basicConfiguration.themeInstance().theme().get();
        // For a theme named Oak with reference T12 this gives Oak (T12); an empty reference leaves
        // just Oak.
        final StringBuilder themeInfo = new StringBuilder(theme.name());
        if (!theme.reference().isEmpty()) {
          themeInfo.append(" (").append(theme.reference()).append(")");
        }
        screenshotOverlay.setDetails(counter, themeInfo.toString());
      }
      counter++;
    }
    screenshotOverlay.setFooter(Model.instance().text(Strings.SCREENSHOT_OVERLAY));
  }

  /**
   * Lists each furniture with its own shades and the shades of its accessories.
   */
  private static void addShadeLines(
      final ScreenshotOverlay screenshotOverlay, final Project project) {
    // The footer comes first and then the lines are made visible, because the footer helper hides
    // the lines and the reverse order would leave them hidden.
    addOverlayFooter(screenshotOverlay);
    screenshotOverlay.setLinesVisible(true);
    int currentLine = 0;
    for (final Configuration configuration : project.basicConfigurations()) {
      // Configurations without furniture are skipped and use no rows.
      if (configuration.hasFurniture()) {
        final Map<Long, List<Shade>> shadesMap = configuration.shadesByParentId();
        screenshotOverlay.setTitle(currentLine, configuration.furniture().name());
        // Key -1L is where this code reads the furniture's own shades and also its instance state;
        // accessory shades and states are keyed by the relationship id instead.
        final List<Shade> furnitureShades = shadesMap.get(-1L);
        final InstanceState parentInstanceState = configuration.instanceState(-1L);
        if (furnitureShades != null) {
          // Each furniture shade takes a row of its own. The furniture name is set only as the
          // title of the first of these rows, and if there are no furniture shades, the first
          // accessory subtitle lands on the title row.
          for (final Shade furnitureShade : furnitureShades) {
            screenshotOverlay.setSubtitle(currentLine, furnitureShade.name());
            final Optional<String> configurationSummary =
                describeShades(furnitureShade, parentInstanceState);
            if (configurationSummary.isPresent()) {
              screenshotOverlay.setDetails(currentLine, configurationSummary.get());
            }
            currentLine++;
          }
        }

        final Collection<Accessory> accessories = configuration.accessories().values();
        // Each accessory takes one row. The subtitle reads, for example, Hinge : Red, Blue, and
        // the details join the shades' summaries with no separator, since each summary already
        // ends in a space.
        for (final Accessory accessory : accessories) {
          final StringBuilder parentShadesRecap = new StringBuilder(20);
          final StringBuilder parentConfigurationInfos = new StringBuilder(30);
          parentShadesRecap.append(accessory.name());

          final List<Shade> shades = shadesMap.get(accessory.relationship().id());
          final InstanceState currentInstanceState = configuration.instanceState(accessory.relationship().id());
          if (shades != null) {
            parentShadesRecap.append(" : ");
            for (int index = 0; index < shades.size(); index++) {
              final Shade shade = shades.get(index);
              parentShadesRecap.append(shade.name());
              final Optional<String> configurationSummary =
                  describeShades(shade, currentInstanceState);
              if (configurationSummary.isPresent()) {
                parentConfigurationInfos.append(configurationSummary.get());
              }
              if (index < shades.size() - 1) {
                parentShadesRecap.append(", ");
              }
            }
          }

          screenshotOverlay.setSubtitle(currentLine, parentShadesRecap.toString());
          // libGDX's StringBuilder exposes length as a field; details are set only when at least
          // one shade had a summary.
          if (parentConfigurationInfos.length > 0) {
            screenshotOverlay.setDetails(currentLine, parentConfigurationInfos.toString());
          }
          currentLine += 1;
        }
        // The extra increment leaves a blank row between one furniture's block and the next.
        currentLine++;
      }
    }
  }

  /**
   * Builds a "(opaque / rotated / tags) " summary of the shade, or absent when there is nothing to show.
   */
  private static Optional<String> describeShades(
      final Shade shadeRelationship, final InstanceState state
  ) {
    final Optional<String> configurationSummary;
    // One tag-table lookup runs per call, so one per shade listed.
    final List<ServerTag> tags = CatalogServices.tagTable().loadTagsOfTaggable(shadeRelationship.id());
    // shadesQuantity is the number of entries to print and drives the separators, so " / " follows
    // every entry except the last. With the state opaque, not rotated and one tag A, it is 2, and
    // the result is the opaque label, " / ", then A, giving (label / A) with a trailing space. A
    // null state counts tags only, and zero entries returns absent.
    final int shadesQuantity =
        tags.size()
            + (state != null && state.isOpaque() ? 1 : 0)
            + (state != null && state.isRotated() ? 1 : 0);
    if (shadesQuantity > 0) {
      final StringBuilder shadeRecap = new StringBuilder(20);
      int counter = 0;
      shadeRecap.append("(");
      if (state != null) {
        if (state.isOpaque()) {
          shadeRecap.append(Model.instance().text(Strings.RECAP_OPAQUE));
          counter++;
          if (counter < shadesQuantity) {
            shadeRecap.append(" / ");
          }
        }
        if (state.isRotated()) {
          shadeRecap.append(Model.instance().text(Strings.RECAP_ROTATED));
          counter++;
          if (counter < shadesQuantity) {
            shadeRecap.append(" / ");
          }
        }
      }
      if (!tags.isEmpty()) {
        for (int index = 0; index < tags.size(); index++) {
          final ServerTag tag = tags.get(index);
          shadeRecap.append(tag.displayableFullName());
          counter++;
          if (counter < shadesQuantity) {
            shadeRecap.append(" / ");
          }
        }
      }
      shadeRecap.append(") ");
      configurationSummary = Optional.of(shadeRecap.toString());
    } else {
      configurationSummary = Optional.absent();
    }
    return configurationSummary;
  }

  /**
   * Carries the screenshot pixmap, the controller request (a fresh one by default) and an optional
   * configuration. ScreenshotFileFunction disposes the pixmap and falls back to a timestamped name
   * when configuration is null.
   */
  public static final class ScreenshotRequest {
    public ScreenshotController.ScreenshotRequest controllerRequest =
        new ScreenshotController.ScreenshotRequest();

    public Configuration configuration;

    final Pixmap pixmap;

    public ScreenshotRequest(final Pixmap buffer) {
      pixmap = buffer;
    }
  }

  /**
   * Only the three AUTOMATIC_ constants report isAutomatic as true.
   */
  public enum ScreenshotType {
    AUTOMATIC_CONFIGURATION_POSSIBILITIES(true),
    AUTOMATIC_FURNITURE(true),
    AUTOMATIC_THEME(true),
    PROJECT(false),
    SCREENSHOT(false);

    private final boolean isAutomatic;

    ScreenshotType(boolean isAutomatic) {
      this.isAutomatic = isAutomatic;
    }

    public final boolean isAutomatic() {
      return isAutomatic;
    }
  }

  /**
   * Screenshot overlay modes, as int constants.
   */
  public static final class ScreenshotMode {
    public static final int DEFAULT = 1;
    public static final int PROJECT_INFO = 2;
    public static final int CONFIGURATIONS = 3;
    public static final int CONFIGURATIONS_WITH_THEMES = 4;
    public static final int FURNITURE_SHADES = 5;
    public static final int NONE = 6;
    /**
     * values() hands out a clone, so callers cannot alter this array; the modes run from 1 to 6 in
     * declaration order.
     */
    private static final int[] MODES = new int[]{
        DEFAULT,
        PROJECT_INFO,
        CONFIGURATIONS,
        CONFIGURATIONS_WITH_THEMES,
        FURNITURE_SHADES,
        NONE
    };

    public static int[] values() {
      return MODES.clone();
    }

    protected ScreenshotMode() {}
  }
}
