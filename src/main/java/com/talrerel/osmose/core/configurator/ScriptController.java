package com.talrerel.osmose.core.configurator;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator.ScreenshotType;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.app.engine.io.project.ProjectDto;
import com.talrerel.osmose.core.app.engine.io.project.ProjectSerializer;
import com.talrerel.osmose.core.app.engine.io.project.SerializationContext;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.persistence.ConfigurationLoader;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationExport;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Theme;
import com.talrerel.osmose.core.util.StringHelper;
import com.talrerel.osmose.core.e.json.JsonWriter;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableReduceMaybe;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/** Makes sure scripts are executed, and implements them. */
public final class ScriptController implements ConfigurationListener {

  /** Registers the subscriptions of the scripts. */
  public final SubscriptionRegistry scriptExecutor = new SubscriptionRegistry();
  /** List of furnitures used in the current script. */
  public final List<Furniture> furnitures = Lists.newArrayList();
  /** List of configurations used in the current script. */
  public final List<Configuration> configurations = Lists.newArrayList();
  /** List of theme items used in the current script. */
  public final List<PartChooserItem> themeItems = Lists.newArrayList();
  /** The script currently running, if any. */
  public Optional<ScriptKind> currentScript = Optional.absent();

  /**
   * Writes every export item of the given configuration to its folder, replacing the folder if it
   * already exists.
   */
  public static void exportConfiguration(
      final ScriptController controller, final Configuration configuration) throws IOException {
    for (final ConfigurationExport.ExportItem item : ConfigurationExport.exportDataFor(configuration)) {
      final File folder = new File(item.folder);
      if (folder.exists()) {
        FileUtils.deleteDirectory(folder);
      }
      // mkdirs returns false when the folder still exists, so any existing folder must be gone
      // after the call above, or the export stops here with an exception.
      if (!folder.mkdirs()) {
        throw new IllegalStateException("Cannot create output folder : " + folder.getAbsolutePath());
      }
      final File output = new File(folder, item.fileName);
      // A failed write is shown through handleError, which also ends the current script, but the
      // loop still copies this item's files and goes on to the next items.
      try {
        Model.files().writeStringToFile(output.getAbsolutePath(), item.fileContent());
      } catch (final Exception e) {
        controller.handleError(e);
      }
      // Each extra file is copied into the item folder under the name d_2.a gives for its path.
      for (final String path : item.files) {
        FileUtils.copyFile(new File(path), new File(folder, FilenameUtils.getName(path)));
      }
    }
  }

  /** Notifies that the configuration was exported and ends the script. */
  public static void onConfigurationExported(final ScriptController controller) {
    ApplicationController.getSettings().setStringFlag("Configuration exported !", true);
    // Clearing the script lets a later generateReport start and stops onConfigurationChanged from
    // acting on this one.
    controller.currentScript = Optional.absent();
  }

  /** Saves a copy of the project, without its ids, to a ".proj" file in the downloads directory. */
  public static void saveProject(final ScriptController controller, final Project project)
      throws IOException {
    // Ids are removed from a copy, so the live project keeps its own ids.
    final Project copy = project.copy();
    copy.removeAllIds();
    final ProjectDto dto = new ProjectDto(copy);
    final JsonWriter writer = new JsonWriter();
    final SerializationContext context = new SerializationContext();
    writer.putInteger("project_export_version", Integer.valueOf(1));
    writer.putObject("project", dto.data, new ProjectSerializer(context));
    writer.endObject();
    // After finish, any array, attribute or object still open means the JSON is incomplete, and
    // nothing is written.
    if (writer.arrayDepth + writer.attributeDepth + writer.objectDepth > 0) {
      throw new IllegalStateException(
          "Cannot create output : remaining arrays : "
              + writer.arrayDepth
              + ", remaining attributes"
              + writer.attributeDepth
              + ", remaining objects : "
              + writer.objectDepth);
    }
    final String json = writer.buffer.toString();
    // An empty project name gives "project.proj"; any other name goes through
    // StringHelper.toFileName before ".proj" is added.
    final String path =
        Model.files()
            .externalFileFor(
                ExternalDirectoryType.DOWNLOADS,
                (project.name().isEmpty() ? "project" : StringHelper.toFileName(project.name()))
                    + ".proj");
    Model.files().writeStringToFile(path, json);
    ApplicationController.getSettings().setStringFlag("Project saved !", true);
    // If writing throws, the method leaves before this line and the script stays set.
    controller.currentScript = Optional.absent();
  }

  @Override
  public final void onConfigurationChanged(boolean changed) {
    // While a script runs, every configuration change first takes the screenshot tied to the
    // script kind, then ends screenshot scripts whose work list is empty.
    if (currentScript.isPresent()) {
      Optional<ScreenshotType> type = currentScript.get().associatedScreenshotType;
      if (type.isPresent()) {
        ApplicationController.getConfigurationService()
            .getScreenshots()
            .capture(type.get(), null, null);
      }
      // The capture above comes before the emptiness check, so the last item is still captured
      // before the script ends.
      switch (currentScript.get()) {
        case ALL_POSSIBILITIES_SCREENSHOT:
          if (configurations.isEmpty()) {
            currentScript = Optional.absent();
            return;
          }
          break;
        case ALL_FURNITURES_SCREENSHOT:
          if (furnitures.isEmpty()) {
            currentScript = Optional.absent();
            return;
          }
          break;
        case ALL_THEMES_SCREENSHOT:
          if (themeItems.isEmpty()) {
            currentScript = Optional.absent();
            return;
          }
          break;
        // Kinds with no case here, such as ALL_POSSIBILITIES_REPORT, are left running if a
        // configuration change arrives while they are current.
        default:
          break;
      }
    }
  }

  @Override
  public final void onProjectChanged(Project p) {}

  /** Apply the view angle. */
  public static void applyViewAngle() {
    // Copies the screenshot view angle setting, as a float, into the viewer state. generateReport
    // calls this when it starts a script.
    ApplicationController.getConfigurationService().getProjectState().viewAngle =
        ApplicationController.getSettings()
            .getNumericSetting(ApplicationConfig.NumericSetting.SCREENSHOTATOR_VIEW_ANGLE)
            .floatValue();
  }

  /**
   * Starts a configuration report generation script. Saves the report to "report.txt" in the
   * downloads directory. If any problem occurs, it is shown and the script is stopped.
   *
   * @param allPossibilities whether to report on all furnitures, or only on the furniture of the
   *     current configuration.
   */
  public final void generateReport(final boolean allPossibilities) {
    // A report starts only when no script is running; otherwise this call does nothing.
    if (!currentScript.isPresent()) {
      applyViewAngle();
      // The script is marked as running before subscribing, so a second call made while the report
      // builds is ignored.
      currentScript = Optional.of(ScriptKind.ALL_POSSIBILITIES_REPORT);
      final Flowable<Furniture> furnituresSource;
      if (allPossibilities) {
        furnituresSource = CacheContext.getInstance().furnitureLoader().findDisplayable();
      } else {
        // With allPossibilities false, the report covers only the furniture of the configuration
        // currently held.
        try {
          furnituresSource =
              Flowable.just(
                  ApplicationController.getConfigurationService()
                      .getProjectState()
                      .current
                      .currentConfiguration()
                      .get()
                      .furniture());
        } catch (final RuntimeException e) {
          handleError(e);
          return;
        }
      }

      // Every furniture is mapped to the merged report of all its configurations
      final Function mapper =
          new Function() {
            @Override
            public final Object apply(final Object furniture) {
              final long furnitureId = ((Furniture) furniture).id();
              final ConfigurationLoader loader = CacheContext.instance().configurations();
              // Streams every configuration of one furniture with a buffering backpressure
              // strategy. ConfigurationReportFunction turns each one into a generated report.
              final Flowable reports =
                  Flowable.create(
                          emitter ->
                              ConfigurationLoader.emitAccessoryCombinations(
                                  loader, furnitureId, emitter),
                          BackpressureStrategy.BUFFER)
                      .subscribeOn(Schedulers.computation())
                      .map(ConfigurationReportFunction.getInstance());
              final BiFunction merger = ReportMerger.getInstance();
              ObjectHelper.requireNonNull(merger, "reducer is null");
              // Reports are merged pairwise into one per furniture. A furniture with no
              // configurations gives an empty Maybe and adds no report.
              return RxJavaPlugins.onAssembly(new FlowableReduceMaybe(reports, merger));
            }
          };
      ObjectHelper.requireNonNull(mapper, "mapper is null");
      ObjectHelper.verifyPositive(Integer.MAX_VALUE, "maxConcurrency");

      // ReportCsvMapper casts its input to a List of reports, so the value reaching it must be
      // that list.
      scriptExecutor.track(
          ScriptMode.SCRIPT,
          furnituresSource.flatMapMaybe(mapper)
              .toList()
              .map(ReportCsvMapper.getInstance())
              .subscribe(
                  report -> {
                    final File out =
                        new File(
                            Model.files()
                                .externalFileFor(ExternalDirectoryType.DOWNLOADS, "report.txt"));
                    // An old report.txt is deleted first; if that fails, FileExistsException is shown and nothing
                    // is written.
                    if (out.exists()) {
                      final boolean deleted = out.delete();
                      if (!deleted) {
                        handleError(new FileExistsException("Could not delete old report !"));
                        return;
                      }
                    }
                    try {
                      Model.files().writeStringToFile(out.getAbsolutePath(), (String) report);
                      ApplicationController.getSettings()
                          .setStringFlag("Report generated !", true);
                    } catch (final Exception e) {
                      handleError(e);
                    }
                    // The script ends whether the write succeeded or failed.
                    currentScript = Optional.absent();
                  },
                  error -> {
                    // Stream errors are shown, and the script is ended through handleError.
                    handleError((Throwable) error);
                  }));
    }
  }

  /** Adds the furniture to the script unless its id is in the given set. */
  public static void addFurnitureIfMissing(
      final ScriptController controller, final Set<Long> existingIds, final Furniture furniture) {
    // Only the id set is checked, not the furniture list, so two calls with the same furniture add
    // it twice.
    if (!existingIds.contains(furniture.id())) {
      controller.furnitures.add(furniture);
    }
  }

  /** Adds the theme to the script unless its id is in the given set. */
  public static void addThemeIfMissing(
      final ScriptController controller, final Set<Long> existingIds, final Theme theme) {
    if (!existingIds.contains(theme.id())) {
      controller.themeItems.add(new PartChooserItem(0, theme));
    }
  }

  /**
   * In case of error while executing a script. Stop any current script so the user does not leave
   * the app running on its own.
   */
  public final void handleError(final Throwable error) {
    currentScript = Optional.absent();
    ApplicationController.getSettings().showError(ErrorReport.wrap(error).message);
  }

  /**
   * Returns the IDs of all the existing screenshots.
   *
   * @return the IDs read from the screenshot file names
   */
  public static Set<Long> existingScreenshotIds() {
    // Check all existing files
    final Set<Long> existingScreenshotIds = Sets.newHashSet();
    final File screenshotDir =
        new File(Model.files().externalDirectoryFor(ExternalDirectoryType.SCREENSHOTS));
    // listFiles returns null when the directory is missing or cannot be read, and then no ids are
    // returned.
    final File[] allFiles = screenshotDir.listFiles();
    if (allFiles != null) {
      for (final File file : allFiles) {
        final String baseName = FilenameUtils.getBaseName(file.getName());
        // The id is what follows the last underscore of the base name.
        final String expectedIdString;
        // Example: "chair_42" gives "42". With no underscore the index is -1 + 1 = 0, so the whole
        // base name is parsed. A trailing underscore leaves an empty string, which fails to parse
        // and is skipped.
        final int possibleStart = baseName.lastIndexOf('_') + 1;
        final int index = Math.min(possibleStart, baseName.length());
        expectedIdString = baseName.substring(index, baseName.length());
        try {
          existingScreenshotIds.add(Long.parseLong(expectedIdString));
        } catch (final NumberFormatException e) {
          // Unexpected format ! Whatever, not our problem.
        }
      }
    }
    return existingScreenshotIds;
  }

  /** Process the next furniture. */
  public final void processNextFurniture() {
    // Each call handles one step. The head furniture is removed before its configurations load,
    // and an empty list ends the script.
    if (furnitures.isEmpty()) {
      currentScript = Optional.absent();
    } else {
      final int size = furnitures.size();
      // The count shown includes the furniture about to be processed.
      ApplicationController.getSettings().setStringFlag("Remaining : " + size, false);
      final long head = furnitures.remove(0).id();
      final Optional configuration = Optional.absent();
      final ConfigLoadOptions.ConfigLoadMode mode =
          ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG;
      final Optional furniture = Optional.absent();
      final Consumer handleCleanError =
          CleanLoadErrorHandler.getInstance();
      // Each loaded configuration is reloaded in CLEAN_LOAD_CONFIG mode. Errors from either step
      // are shown by CleanLoadErrorHandler.
      ConfiguratorHelper.loadConfigurations(
          head,
          configuration,
          scriptExecutor,
          conf ->
              ConfiguratorLauncher.loadFetchedConfiguration(
                  scriptExecutor, mode, furniture, handleCleanError, conf),
          handleCleanError);
    }
  }

  /** Process the next theme item. */
  public final void processNextTheme() {
    if (themeItems.isEmpty()) {
      currentScript = Optional.absent();
    } else {
      final int size = themeItems.size();
      ApplicationController.getSettings().setStringFlag("Remaining : " + size, false);
      final Optional<Configuration> configuration =
          ApplicationController.getConfigurationService()
              .getProjectState()
              .current
              .currentConfiguration();
      // With no current configuration, nothing is removed, so the same theme item stays first for
      // the next call.
      if (configuration.isPresent()) {
        ApplicationController.getConfigurationService()
            .getPartChooser()
            .applyChoice(themeItems.remove(0), Lists.newArrayList(), configuration.get());
      }
    }
  }

  /** List of available scripts and the screenshot type each one takes. */
  public enum ScriptKind {
    /**
     * Only kinds with a screenshot type trigger a capture in onConfigurationChanged.
     */
    ALL_FURNITURES_SCREENSHOT(Optional.of(ScreenshotType.AUTOMATIC_FURNITURE)),
    ALL_POSSIBILITIES_REPORT(Optional.absent()),
    ALL_POSSIBILITIES_SCREENSHOT(Optional.of(ScreenshotType.AUTOMATIC_CONFIGURATION_POSSIBILITIES)),
    ALL_THEMES_SCREENSHOT(Optional.of(ScreenshotType.AUTOMATIC_THEME)),
    EXPORT_CURRENT_CONFIG(Optional.absent()),
    SAVE_CURRENT_PROJECT(Optional.absent());

    private final Optional<ScreenshotType> associatedScreenshotType;

    ScriptKind(final Optional<ScreenshotType> associatedScreenshotType) {
      this.associatedScreenshotType = associatedScreenshotType;
    }
  }

  /** How to execute a script. */
  public enum ScriptMode {
    /** using {@link ScriptController#scriptExecutor}. */
    SCRIPT,
  }
}
