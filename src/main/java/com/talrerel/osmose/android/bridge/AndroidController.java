/*
 * Bridges the core's ApplicationConfig queries to Android: a singleton that records the running
 * activity and the last BaseActivity, and answers settings from resources, AppSettings and screen
 * metrics. The constructor must run before the static activity setters, because they write through
 * the static instance. Permission-gated queries pass PermissionUtils a Runnable task built around
 * this controller, and those tasks later read its activity fields. Methods that forward to the
 * configurator controller in activityFragment need it present; checkCallbackAvailable turns its
 * absence into an IllegalStateException rather than a failing Optional.get. Error reports are
 * written to Crashlytics as sectioned log lines, then the exception itself.
 */
package com.talrerel.osmose.android.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.cart.ConfiguratorController;
import com.talrerel.osmose.android.api.auth.AuthException;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.exceptions.ForbiddenAccessException;
import com.talrerel.osmose.android.opencv.ImgCorrection;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.BrowserUtils;
import com.talrerel.osmose.android.util.CroutonBuilder;
import com.talrerel.osmose.android.util.DirectSendUtils;
import com.talrerel.osmose.android.util.DisplayConstants;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.NetworkUtils;
import com.talrerel.osmose.android.util.PackageUtils;
import com.talrerel.osmose.android.util.PermissionUtils;
import com.talrerel.osmose.android.util.PixmapSaver;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ScreenUtils;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.app.services.store.StoreService;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.talrerel.osmose.core.configurator2.RetryTransformer;
import com.talrerel.osmose.core.configurator2.ScreenshotGenerator;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraController2;
import com.talrerel.osmose.visualization.gdxengine.camera.CameraMotion;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;
import com.talrerel.osmose.visualization.gdxengine.shapes.FilterRegistry;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

// The class the served RxJava 2 call adapter throws for an HTTP error answer.
import retrofit2.adapter.rxjava2.HttpException;

/**
 * Android implementation of the {@link ApplicationConfig} that load preferences etc.
 *
 * <p>
 * It is used by the Visualization module and the catalog one as well.
 */
public final class AndroidController implements ApplicationConfig {
  /* Static */

  /** Because this object must be a singleton. */
  public static AndroidController instance;

  /** Change the currently running activity. */
  public static void setCurrentActivity(final Activity activity) {
    // Only a BaseActivity replaces mainActivity, so opening a plain Activity leaves mainActivity
    // on the last BaseActivity while currentActivity moves on.
    if (activity instanceof BaseActivity) {
      instance.mainActivity = Optional.of(((BaseActivity) activity));
    }
    instance.currentActivity = Optional.of(activity);
  }

  /** Called when an activity is destroyed. */
  public static void removeActivity(Activity activity) {
    /* Cleans the main activity and the current one. */
    if (Comparisons.equal(instance.mainActivity.orNull(), activity)) {
      // Each field is cleared only if it still holds the destroyed activity, so an activity
      // registered after it by setCurrentActivity is not lost.
      instance.mainActivity = Optional.absent();
    }
    // Checked separately from mainActivity because the same BaseActivity can be held by both
    // fields.
    if (Comparisons.equal(instance.currentActivity.orNull(), activity)) {
      instance.currentActivity = Optional.absent();
    }
  }

  /* ApplicationConfig implementation */

  @Override
  public final boolean isInitialized() {
    // True once the public activityFragment field has been assigned; nothing in this class assigns
    // it.
    return this.activityFragment.isPresent();
  }

  @Override
  public final void storeValues(Map<StateKey, Serializable> configuration) {
    // The launch task calls currentActivity.get() when it runs, so it cannot be built without an
    // activity.
    if (!currentActivity.isPresent()) {
      throw new IllegalStateException("No activity currently running, cannot launch the configurator !");
    }

    final Runnable configuratorLaunch = ConfiguratorLaunchTask.create(this, configuration);
    // The task goes both to the permission request and, on a true result, to the direct run below;
    // on false it is not run here.
    final boolean isPermitted = PermissionUtils.requestConfiguratorPermission(
      currentActivity.get(), configuratorLaunch
    );

    if (isPermitted) {
      configuratorLaunch.run();
    }
  }

  @Override
  public final Scheduler getSession() {
    // Core work observed on this scheduler is delivered on the Android main thread.
    return AndroidSchedulers.mainThread();
  }

  @Override
  public final Pair<RetryTransformer.RetryAction, Throwable> createFailure(Class errorClass, Throwable error) {
    // Classes are compared with equals, so a subclass of AuthException or HttpException does not
    // match and falls to the last branch.
    if (errorClass.equals(AuthException.class)) {
      return new Pair<>(RetryTransformer.RetryAction.ERROR, error);
    }
    else if (errorClass.equals(HttpException.class) && ((HttpException) error).code() == 403) {
      return new Pair<>(
        RetryTransformer.RetryAction.ERROR, new ForbiddenAccessException(error)
      );
    }
    else {
      // Other errors are retried unless an activity exists and reports no network; with no current
      // activity the answer is RETRY even offline.
      return currentActivity.isPresent() && !NetworkUtils.isNetworkAvailable(currentActivity.get())
        ? new Pair<>(RetryTransformer.RetryAction.ERROR, error)
        : new Pair<>(RetryTransformer.RetryAction.RETRY, error);
    }
  }

  @Override
  public final boolean isDemo() {
    // False without a main activity; otherwise PermissionUtils' answer, with a task that shows the
    // camera-granted crouton.
    return mainActivity.isPresent() && PermissionUtils.requestCameraPermission(
      mainActivity.get(), CameraPermissionGrantedTask.create(this)
    );
  }

  @Override
  public final boolean isTablet() {
    // Same pattern as isDemo, for the write-screenshot permission and its crouton task.
    return mainActivity.isPresent() && PermissionUtils.requestWriteScreenshotPermission(
      (Activity) mainActivity.get(), WriteScreenshotPermissionGrantedTask.create(this)
    );
  }

  /** Shows a crouton telling the write project permission has been granted. */
  static void showWriteProjectPermissionGranted(final AndroidController controller) {
    // Needs mainActivity present; on an absent Guava Optional, get throws IllegalStateException.
    controller.mainActivity.get().showCrouton(
      new CroutonBuilder()
        .setLayout(R.layout.crouton_message)
        .setMessage(controller.mainActivity.get().getString(R.string.permission_granted_write_project))
        .config
    );
  }

  @Override
  public final boolean isDebug() {
    // Same pattern with the load permission; the task passed is a CatalogLoadTask.
    return mainActivity.isPresent() && PermissionUtils.requestLoadPermission(
      mainActivity.get(), CatalogLoadTask.create(this)
    );
  }

  /** Shows a crouton telling the write file report permission has been granted. */
  static void showWriteFileReportPermissionGranted(final AndroidController controller) {
    // Like the write-project crouton, this needs mainActivity present.
    controller.mainActivity.get().showCrouton(
      new CroutonBuilder()
        .setLayout(R.layout.crouton_message)
        .setMessage(controller.mainActivity.get().getString(R.string.permission_granted_write_file_report))
        .config
    );
  }

  @Override
  public final boolean isLandscape() {
    // Same pattern with the refresh permission and a CatalogRefreshTask.
    return mainActivity.isPresent() && PermissionUtils.requestRefreshPermission(
      mainActivity.get(), CatalogRefreshTask.create(this)
    );
  }

  /** Reads a boolean preference from the resources or from the application settings. */
  @Override
  public final boolean isBooleanEnabled(BooleanSetting setting) {
    final boolean result;
    // Most settings come from boolean resources; direct send asks DirectSendUtils, store mode
    // reads AppSettings, and any other constant throws.
    switch (setting) {
      case DISPLAY_ACCESSORIES_IN_RECAP:
        result = context.getResources().getBoolean(R.bool.display_accessories_in_recap);
        break;

      case DISABLE_POI_MOBILITY:
        result = context.getResources().getBoolean(R.bool.disable_poi_mobility);
        break;

      case ENABLE_ALIGNMENT_FROM_BEHIND:
        result = context.getResources().getBoolean(R.bool.enable_alignment_from_behind);
        break;

      case ENABLE_DIRECT_SEND:
        result = DirectSendUtils.isEnabled(context);
        break;

      case ENABLE_FURNITURE_ADJUSTMENT:
        result = context.getResources().getBoolean(R.bool.enable_furniture_adjustment);
        break;

      case ENABLE_MAGNETISM:
        result = context.getResources().getBoolean(R.bool.enable_magnetism);
        break;

      case ENABLE_POIC_AT_STARTUP:
        result = context.getResources().getBoolean(R.bool.enable_poic_at_startup);
        break;

      case ENABLE_SCENE_SCALE:
        result = context.getResources().getBoolean(R.bool.enable_scene_scale);
        break;

      case ENABLE_STORE_MODE:
        result = AppSettings.getBooleanParameter("STORE_MODE");
        break;

      default:
        throw new IllegalArgumentException("Unrecognized preference : " + setting);
    }
    return result;
  }

  /** Query for a numerical value like a duration, a period, etc. */
  @Override
  public final BigDecimal getNumericSetting(NumericSetting setting) {
    final BigDecimal result;
    switch (setting) {
      case CAMERA_INITIAL_POSITION_FACTOR:
        // new BigDecimal(float) keeps the float's exact binary value, so a zoom of 0.1f becomes
        // 0.100000001490116119384765625, not 0.1.
        result = new BigDecimal(AppSettings.getFloatParameter(context, "CONFIGURATOR_INITIAL_ZOOM"));
        break;

      case DEMO_ROTATION_DELAY:
        // Integer sources convert exactly, e.g. a delay of 3000 stays 3000.
        result = new BigDecimal(
          context.getResources().getInteger(R.integer.configurator_demo_rotation_delay)
        );
        break;

      case SCREENSHOTATOR_VIEW_ANGLE:
        result = new BigDecimal(
          AppSettings.getIntegerParameter(context, "SCREENSHOTATOR_VIEW_ANGLE")
        );
        break;

      default:
        throw new IllegalArgumentException("Unrecognized preference : " + setting);
    }
    return result;
  }

  @Override
  public final Mode3d getMode() {
    return AppSettings.getVisualizationMode(context);
  }

  /** Define the way the download is done in the configurator. */
  @Override
  public final DownloadMode getViewMode() {
    DownloadMode downloadMode;
    // Any id other than the two listed, including an unrecognized one, selects DownloadMode.ALL.
    switch (ResourceUtils.getIdValue(context, R.id.download_mode)) {
      case R.id.download_mode_required_only:
        downloadMode = DownloadMode.REQUIRED;
        break;
      case R.id.download_mode_required_with_photos:
        downloadMode = DownloadMode.REQUIRED_WITH_PHOTOS;
        break;
      default:
        downloadMode = DownloadMode.ALL;
        break;
    }
    return downloadMode;
  }

  @Override
  public final boolean isPhone() {
    // True only when AR is among the modes AppSettings reports as available.
    return AppSettings.getAvailableModes(context).contains(Mode3d.AR);
  }

  @Override
  public final boolean isEditing() {
    return context.getResources().getBoolean(R.bool.use_screenshot_generation);
  }

  @Override
  public final int getConfigurationMaxCount() {
    return AppSettings.getIntegerParameter(context, "CONFIGURATION_MAX_COUNT");
  }

  @Override
  public final float getZoom() {
    // The fraction parameter is narrowed to float; getLuminosity below follows the same path with
    // another key.
    return (float) AppSettings.getFractionParameter(context, "CONTRAST_VALUE");
  }

  @Override
  public final float getLuminosity() {
    return (float) AppSettings.getFractionParameter(context, "LUMINOSITY_VALUE");
  }

  @Override
  public final int getMinX() {
    int minX;
    // Unknown ids fall back to CameraMotion.Alignment.DEFAULT, as in getViewMode.
    switch (ResourceUtils.getIdValue(context, R.id.configurator_camera_animation_mode_value)) {
      case R.id.configurator_camera_animation_mode_none:
        minX = CameraMotion.Alignment.NONE;
        break;
      case R.id.configurator_camera_animation_mode_moderate:
        minX = CameraMotion.Alignment.MODERATE;
        break;
      default:
        minX = CameraMotion.Alignment.DEFAULT;
        break;
    }
    return minX;
  }

  @Override
  public final int getMaxY() {
    return ScreenUtils.getScreenHeight(context);
  }

  @Override
  public final int getAngle() {
    int rendererQuality = AppSettings.getIntegerParameter(context, "RENDERER_QUALITY");
    // An index at or past the array length uses the primary colour: with 3 entries, a quality of 3
    // returns primaryColorResource and 1 returns element 1.
    return FilterRegistry.GdxColors.getColorResources().length <= rendererQuality
      ? DisplayConstants.primaryColorResource
      : FilterRegistry.GdxColors.getColorResources()[rendererQuality];
  }

  @Override
  public final int getCameraSensibility() {
    int cameraSensibility = AppSettings.getIntegerParameter(context, "RENDERER_CAMERA_SENSIBILITY");
    // Same bounds rule as getAngle, falling back to DisplayConstants.defaultCameraSensibility when
    // the index is too large.
    return CameraController2.Mode.values().length <= cameraSensibility
      ? DisplayConstants.defaultCameraSensibility
      : CameraController2.Mode.values()[cameraSensibility];
  }

  @Override
  public final Vector3 getCameraPosition() {
    // Components x, y and z come from the three light_direction fractions in that order.
    return new Vector3(
      ResourceUtils.getFraction(context, R.fraction.light_direction_1),
      ResourceUtils.getFraction(context, R.fraction.light_direction_2),
      ResourceUtils.getFraction(context, R.fraction.light_direction_3)
    );
  }

  @Override
  public final boolean isSelected() {
    return AppSettings.getBooleanParameter("ANTIALIAS_ACTIVATION");
  }

  @Override
  public final StoreService.QuoteStyle getCurrentFilter() {
    StoreService.QuoteStyle quoteStyle;
    // Unlike getViewMode, an unknown id throws instead of choosing a default.
    switch (ResourceUtils.getIdValue(context, R.id.quote_style_value)) {
      case R.id.quote_style_ecolix_configuration_reference:
        quoteStyle = StoreService.QuoteStyle.CONFIGURATION_REFERENCE;
        break;
      case R.id.quote_style_ecolix_furniture_ids:
        quoteStyle = StoreService.QuoteStyle.FURNITURE_IDS;
        break;
      default:
        throw new IllegalArgumentException("Unsuported quote style value");
    }
    return quoteStyle;
  }

  @Override
  public final void updateBounds(
    final Rectangle mainBounds, final Rectangle skinChooserBounds, final Rectangle detailsBounds
  ) {
    // Checked first so that an absent controller fails with a clear message before
    // activityFragment.get().
    checkCallbackAvailable();

    final BaseActivity activity = activityFragment.get().getActivity();
    final Resources resources = activity.getResources();
    final Display display = activity.getWindowManager().getDefaultDisplay();
    Point uiSize = new Point();
    // uiSize receives the display width and height in pixels; every bound below is derived from
    // it.
    display.getSize(uiSize);

    float mainMargin = ResourceUtils.dpToPx(activity, 80);
    float detailsMarginBorders = ResourceUtils.dpToPx(activity, 12);
    float detailsImageWidth = resources.getDimensionPixelOffset(R.dimen.home_details_photo_size);
    float detailsMargin = detailsMarginBorders + detailsImageWidth;
    float skinChooserWidth = resources.getDimensionPixelOffset(R.dimen.visualization_skin_chooser_width);
    // The bottom band kept free is 1.5 times the activity's bar height, e.g. a 100 px bar reserves
    // 150 px.
    float height = activity.getBarHeight() * 1.5f;

    /* Main canvas. */
    mainBounds.setX(Math.min(uiSize.x, mainMargin));
    // x is capped at the display width; the width loses a margin on each side and is clamped at 0.
    // If 80 dp is 160 px on a 1080x1920 display, x=160 and width=760; the height with a 150 px
    // band is 1770.
    mainBounds.setWidth(Math.max(0, uiSize.x - 2 * mainMargin));
    mainBounds.setY(0);
    mainBounds.setHeight(Math.max(0, uiSize.y - height));

    /* Skin Chooser canvas. */
    skinChooserBounds.setX(0);
    // The skin chooser area starts at the left edge and leaves the chooser's width free on the
    // right, e.g. 1080-300=780.
    skinChooserBounds.setWidth(Math.max(0, uiSize.x - skinChooserWidth));
    skinChooserBounds.setY(0);
    skinChooserBounds.setHeight(Math.max(0, uiSize.y - height));

    /* Details canvas, below the details photo. */
    detailsBounds.setX(mainBounds.x);
    detailsBounds.setWidth(mainBounds.width);
    // Details share the main area's horizontal extent but start below the photo: with 24 px
    // borders and a 200 px photo, y=224 and height=1920-150-224=1546.
    detailsBounds.setY(Math.min(uiSize.y, detailsMargin));
    detailsBounds.setHeight(Math.max(0, uiSize.y - height - detailsMargin));
  }

  @Override
  public final boolean hasOption(String feature) {
    // False when no activity is running, without asking PackageUtils.
    return currentActivity.isPresent() && PackageUtils.hasFeature(currentActivity.get(), feature);
  }

  @Override
  public final void hidePanels(PanelType... panels) {
    // Without a main activity the request is dropped silently.
    if (mainActivity.isPresent()) {
      mainActivity.get().hidePanels(panels);
    }
  }

  @Override
  public final File savePixmap(Pixmap pixmap, File directory, String filename, boolean shouldReset) {
    return PixmapSaver.save(pixmap, directory, filename, shouldReset);
  }

  /** Saves to the default location and adds the saved file to the media scanner. */
  @Override
  public final File savePixmapTo(Pixmap pixmap, String filename) {
    // Always saved under ImageUtils.screenshotFile with reset set to true.
    final File saved = PixmapSaver.save(pixmap, ImageUtils.screenshotFile(context), filename, true);

    if (saved != null) {
      // The media scanner only hears of files that were actually written; a null from PixmapSaver
      // is returned to the caller unchanged.
      MediaScannerConnection.scanFile(context, new String[]{saved.getPath()}, null, null);
    }

    return saved;
  }

  @Override
  public final int getMinY() {
    // Advanced physics needs both a current activity and the enable_advanced_physic resource set
    // to true; otherwise SIMPLE.
    return !currentActivity.isPresent()
      || !currentActivity.get().getResources().getBoolean(R.bool.enable_advanced_physic)
      ? PhysicsMode.SIMPLE
      : PhysicsMode.ADVANCED;
  }

  @Override
  public final int getScreenWidth() {
    return ScreenUtils.getScreenWidth(context);
  }

  @Override
  public final int getScreenHeight() {
    return ScreenUtils.getScreenHeight(context);
  }

  @Override
  public final float getScale() {
    // Android density is 1.0 at 160 dpi, so a 320 dpi screen gives 2.0.
    return context.getResources().getDisplayMetrics().density;
  }

  @Override
  public final void refreshPanel(PanelType panel) {
    if (mainActivity.isPresent()) {
      // The single panel is wrapped in a one-element array for the activity's refreshPanels.
      mainActivity.get().refreshPanels(new PanelType[]{panel});
    }
  }

  @Override
  public final boolean openUrl(String url) {
    // Without an activity the URL is not opened and false tells the caller so.
    if (!currentActivity.isPresent()) {
      return false;
    }
    BrowserUtils.open(currentActivity.get(), url);
    return true;
  }

  /** The screenshot overlay chosen in the settings, by its position among the ScreenshotMode constants. */
  @Override
  public final int screenshotMode() {
    // The overlay index from the settings is added to DEFAULT, so an overlay mode of 2 gives
    // DEFAULT + 2.
    return ScreenshotGenerator.ScreenshotMode.DEFAULT + ScreenUtils.getOverlayMode(context);
  }

  @Override
  public final boolean acceptsMultipleConfigurations() {
    // A maximum of 1 gives false; 2 or more gives true.
    return getConfigurationMaxCount() > 1;
  }

  @Override
  public final boolean cameraShadowsEnabled() {
    return context.getResources().getBoolean(R.bool.enable_camera_shadows);
  }

  @Override
  public final void forwardToActivity(ErrorReport.ErrorType errorType) {
    // The main activity is preferred; otherwise the configurator controller must be present, or
    // checkCallbackAvailable throws.
    if (mainActivity.isPresent()) {
      mainActivity.get().showError(errorType);
    } else {
      checkCallbackAvailable();
      activityFragment.get().forwardToActivity(errorType);
    }
  }

  @Override
  public final void reportError(Throwable e, ErrorReport.Details details) {
    // Each non-null, non-empty detail list adds a section header followed by its entries;
    // otherMessages also ends with a blank line.
    List<String> logs = Lists.newArrayList();

    if (details.catalogs != null && !details.catalogs.isEmpty()) {
      addSection("Liste de catalogues", logs);
      logs.addAll(details.catalogs);
    }
    if (details.furniture != null && !details.furniture.isEmpty()) {
      addSection("Liste de meubles", logs);
      logs.addAll(details.furniture);
    }
    if (details.categories != null && !details.categories.isEmpty()) {
      addSection("Liste de catégories", logs);
      logs.addAll(details.categories);
    }
    if (details.addedAccessories != null && !details.addedAccessories.isEmpty()) {
      addSection("Liste d'accessoires ajoutés en plus des configs/pièces", logs);
      logs.addAll(details.addedAccessories);
    }
    if (details.addedColors != null && !details.addedColors.isEmpty()) {
      addSection("Liste de coloris ajoutés en plus des configs/pièces", logs);
      logs.addAll(details.addedColors);
    }
    if (details.configurations != null && !details.configurations.isEmpty()) {
      addSection("Configuration(s) détaillée(s)", logs);
      logs.addAll(details.configurations);
    }
    if (details.projects != null && !details.projects.isEmpty()) {
      addSection("Projet(s) et leur contenu", logs);
      logs.addAll(details.projects);
    }
    if (details.otherMessages != null && !details.otherMessages.isEmpty()) {
      addSection("Autre(s) message(s)", logs);
      logs.addAll(details.otherMessages);
      logs.add("");
    }

    for (String log : logs) {
      // All lines are logged before logException, so they are recorded ahead of the exception.
      Crashlytics.log(log);
    }

    Crashlytics.logException(e);
    // The exception is also written to logcat under a fixed tag, with its stack trace.
    Log.e("TalrerelError", e.getLocalizedMessage(), e);
  }

  /** Add a section to the crashlytics logs. */
  private static void addSection(final String title, final List<String> logs) {
    // Each section is five lines: blank, rule, title, rule, blank.
    logs.add("");
    logs.add("------------------------------------------------------------");
    logs.add(title);
    logs.add("------------------------------------------------------------");
    logs.add("");
  }

  @Override
  public final boolean hasOptionValue(String s1, String s2) {
    // The answer comes entirely from ImgCorrection.correct with both arguments as given.
    return ImgCorrection.correct(s1, s2);
  }

  @Override
  public final void setStringFlag(String type, boolean longDuration) {
    if (currentActivity.isPresent()) {
      // The fetch task is posted to the UI thread with the type and duration flag; with no
      // activity nothing is posted.
      currentActivity.get().runOnUiThread(CatalogFetchTask.create(this, type, longDuration));
    }
  }

  /** Shows a toast on the current activity. */
  static void showToast(final AndroidController controller, final String text, final boolean longDuration) {
    // Needs currentActivity present; longDuration picks LENGTH_LONG, otherwise LENGTH_SHORT.
    Toast.makeText(controller.currentActivity.get(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
  }

  /* Associated UI functionality, not of the libraries interests */

  /** Forwarded to the configurator controller. */
  @Override
  public final void setBusyReasonWith(
    final ScreenshotStateTracker.BusyReason reason, Optional<ActionCallback> postAction, boolean force
  ) {
    // Passes the reason, optional post action and force flag to the controller's showDialog.
    checkCallbackAvailable();
    activityFragment.get().showDialog(reason, postAction, force);
  }

  /** Forwarded to the configurator controller. */
  @Override
  public final void setBusyReason(final ScreenshotStateTracker.BusyReason reason) {
    // Unlike setBusyReasonWith, only the reason is dispatched, with no dialog arguments.
    checkCallbackAvailable();
    activityFragment.get().dispatchState(reason);
  }

  @Override
  public final boolean isVisible() {
    checkCallbackAvailable();
    // Requires the configurator controller, like the other forwarding methods.
    return activityFragment.get().confirmChecked();
  }

  /* Private API */

  /** The context given at creation. */
  private final Context context;

  /** The configurator controller, when available. */
  public Optional<ConfiguratorController> activityFragment = Optional.absent();

  /** To store the base activity when visible. */
  Optional<BaseActivity> mainActivity = Optional.absent();

  /** The currently running activity. */
  Optional<Activity> currentActivity = Optional.absent();

  /** Check that the activity is available, crash the application if not. */
  private void checkCallbackAvailable() {
    // Called before each activityFragment.get() that has no other fallback.
    if (!activityFragment.isPresent()) {
      throw new IllegalStateException("Callback implementation unavailable");
    }
  }

  /** Only one instance may be created. */
  AndroidController(final Context context) {
    // A second construction throws, leaving the first instance in place.
    if (instance != null) {
      throw new IllegalStateException("Controller implementation is already created.");
    }
    this.context = context;
    // Publishing the instance here is what lets the static setCurrentActivity and removeActivity
    // work.
    instance = this;
  }
}
