/*
 * Runs the white page editor, from a new photo to stored page corners. capturePhoto builds a draft
 * on a copy of the current options and loads it in editor mode. loadDraft then decodes the photo
 * into the shared white page library and shows it as the engine texture. detectPage segments the
 * page around a tapped pixel, flood-fills the connected region, finds, sorts and refines four
 * corners, while setCorners takes four corners set by hand. Both go through storeCorners, which
 * keeps image-space corners with an encoded polygon and moves the view from step 1 to step 2.
 * saveAsync hands those corners to WhitePageSaveTask on a computation thread, while applyCapture
 * and restoreCapture reload the project with a saved capture; detectPage and computeFov read the
 * draft and image that loadDraft sets.
 */
package com.talrerel.osmose.core.app.toolbox;

import boofcv.alg.filter.binary.BinaryImageOps;
import boofcv.alg.misc.PixelMath;
import boofcv.struct.image.GrayU8;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.common.drawing.path.PathPoints;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.talrerel.osmose.core.configurator.ViewStateController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.drafts.WhitePageDraft;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.geometry.Vector2f;
import com.talrerel.osmose.visualization.gdxengine.command2.EngineCommands;
import com.talrerel.osmose.visualization.gdxengine.page.polygon.PolygonEncoder;
import com.talrerel.osmose.visualization.gdxengine.pagetouch.PixelPoint;
import com.talrerel.corners.CornerOrder;
import com.talrerel.vision.detection.page.CornerRefiner;
import com.talrerel.vision.detection.page.PageDetector;
import com.talrerel.vision.detection.page.WhitePageLibrary;
import com.talrerel.corners.finder.CornerFinder;
import com.talrerel.vision.error.SegmentationException;
import com.talrerel.vision.geometry.Point2;
import com.talrerel.vision.image.ImageBuffer;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.List;
import java.util.Stack;

/**
 * Fields are package-visible so WhitePageSaveTask, which runs on a computation thread, can read
 * and replace draft, capture, corners and library directly.
 */
public final class WhitePageDetector implements WhitePageView {
  /**
   * Gives access to project state, dialogs, timers and subscriptions; no method here checks it for
   * null, so it must be set before any of them runs.
   */
  ProjectPresenter osmose;
  /**
   * Shared singleton holding the decoded photo, the detector, the camera and the corner array that
   * detectPage fills in place.
   */
  WhitePageLibrary library = WhitePageLibrary.instance();
  WhitePageDraft draft;
  /**
   * Mirrors the loaded draft's linked capture: present when the draft edits a saved capture,
   * absent for a first capture; the save task updates or creates it and then clears it.
   */
  Optional<WhitePageCapture> capture = Optional.absent();
  /**
   * Corners in image rows paired with their encoded polygon string; absent until storeCorners
   * runs, and cleared again by the save task or by reset.
   */
  Optional<Pair<Point2[], String>> corners = Optional.absent();
  /** The path drawn in the white page editor; a new empty one on each editor load. */
  PathPoints path;

  @Override
  public final void capturePhoto(
      final File file,
      final Vector2f focalLength,
      final Vector2f sensorSize
  ) {
    // Every change below goes to a copy, so the current state is only replaced by the load at the
    // end.
    final ConfigLoadOptions options = this.osmose.projectState.current.copy();

    // When the environment already has a saved capture, a copy of it is linked to the draft, so a
    // later save updates that capture instead of building a new one.
    final Optional<WhitePageCapture> linkedCapture = options.project
        .environment()
        .whitePageCaptures()
        .isEmpty() ?
        Optional.absent() :
        Optional.of(
            options.project
                .environment()
                .whitePageCaptures()
                .capture()
                .get().copy()
        );

    options.project
        .environment()
        .whitePageDraft()
        .setLinkedCapture(linkedCapture);
    options.project
        .environment()
        .whitePageDraft()
        .setPhoto(file.getAbsolutePath());
    options.project
        .environment()
        .whitePageDraft()
        .setCameraInfo(focalLength, sensorSize);
    options.project
        .environment()
        .setType(EnvironmentType.WHITEPAGE_DRAFT);

    // The photo-taking busy state ends before the editor load starts.
    this.osmose.dialogs
        .releaseStates(ScreenshotStateTracker.BusyReason.WHITE_PAGE_PHOTO);

    // The editor opens whatever the last load was: after a saved capture the options update it
    // (UPDATE_CAPTURE), a load that switches no mode, as in WHITEPAGE_BEGIN.
    this.osmose.setMode(Mode3d.WHITEPAGE_EDITOR);
    this.osmose.load(options);
  }

  @Override
  public final void loadDraft(final WhitePageDraft whitePageDraft) {
    // capture follows the draft on every call, including outside editor mode.
    if (whitePageDraft.linkedCapture().isPresent()) {
      this.capture = Optional.of(whitePageDraft.linkedCapture().get().copy());
    } else {
      this.capture = Optional.absent();
    }

    // Only in editor mode is the photo decoded; in any other mode just the capture and draft
    // fields change.
    if (this.osmose.projectState.mode.equals(Mode3d.WHITEPAGE_EDITOR)) {
      this.checkLibrary();

      long t = System.currentTimeMillis();

      final File mainPhotoFile = new File(whitePageDraft.mainPhoto().get());
      final com.badlogic.gdx.graphics.Pixmap capturePixmap = new com.badlogic.gdx.graphics.Pixmap(new com.badlogic.gdx.files.FileHandle(mainPhotoFile));

      final int height = capturePixmap.getHeight();
      final int width = capturePixmap.getWidth();
      final ImageBuffer imageBuffer = new ImageBuffer(width, height);
      capturePixmap.getPixels();
      imageBuffer.load(
          capturePixmap.getPixels(),
          capturePixmap.getFormat()
              .equals(com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888)
      );

      System.out.println("WHITEPAGE Photo preloaded : " + (System.currentTimeMillis() - t) + " ms");

      EngineCommands.setTexture(capturePixmap);

      final PageDetector detector = this.library.detector;
      // Both the library and its detector point at the new buffer, so detectPage and the save task
      // work on this photo.
      this.library.image = imageBuffer;
      detector.image = imageBuffer.image;
      // The argument array of the debug hook is built but not passed.
      (new Object[1])[0] = detector.image;
      PageDetector.debugImage("image");
      if (WhitePageLibrary.instance().debug) {
        (new Object[1])[0] = detector.luminance;
        PageDetector.debugImage("lumi");
      }
      // Cleared after a fresh load; the save task sets it back to true once it stores corners.
      this.library.dirty = false;

      if (this.library.debug) {
        System.out.println("WHITEPAGE Photo loaded : " + (System.currentTimeMillis() - t) + " ms");
      }
    }
    this.draft = whitePageDraft;
  }

  @Override
  public final void detectPage(PixelPoint point) {
    this.checkLibrary();
    // Touch y runs opposite to image rows: with a 1000-pixel-high image, pixelY 0 becomes row 999
    // and pixelY 999 becomes row 0.
    final int height = this.library.image.height() - 1;
    final int x = point.pixelX;
    final int y = point.pixelY;

    try {
      final int adjustedY = height - y;
      // Paired with the release in finally, so the processing state ends even when detection
      // throws.
      this.osmose.dialogs.startProcessing();
      final float focalX = this.draft.focalLength().x;
      final float focalY = this.draft.focalLength().y;
      // The draft's camera values go into the library before detection, so draft must already be
      // set by loadDraft.
      library.sensorData.focal.set(focalX, focalY);

      final float sensorX = this.draft.sensorSize().x;
      final float sensorY = this.draft.sensorSize().y;
      library.sensorData.sensor.set(sensorX, sensorY);

      final PageDetector detector = this.library.detector;
      final Point2[] pageCorners = this.library.corners;
      // These checks throw Error, which the catch below does not take, so a bad corner array
      // reaches the caller after finally has released the processing state.
      if (pageCorners == null) {
        throw new Error("corners must be an array of size 4");
      }
      if (pageCorners.length != 4) {
        throw new Error("corners must be an array of size 4");
      }

      detector.locate(x, adjustedY);
      // A null mask means nothing was segmented at the tapped point; the SegmentationException is
      // caught below and reported with the white page detection error text.
      detector.mask = detector.segment(x, adjustedY);
      if (detector.mask == null) {
        if (WhitePageLibrary.instance().debug) {
          System.out.println(String.format("(%03d,%03d)", x, adjustedY));
        }
        throw new SegmentationException();
      }

      // Seed: first zero pixel of the last row holding one.
      int row = 0;
      // Example: a 3x3 mask with zeros only at (1,0) and (2,1) ends with seed (2,1); with no zero
      // anywhere the seed stays (0,0), which is not zero, so the fill below marks nothing.
      int seedY = 0;
      int seedX = 0;
      while (row < detector.mask.getHeight()) {
        int column = 0;
        while (true) {
          if (column >= detector.mask.getWidth()) {
            column = seedX;
            break;
          }
          if (detector.mask.get(column, row) == 0) {
            seedY = row;
            break;
          }
          column++;
        }
        row++;
        seedX = column;
      }

      // Flood fill of the zero region connected to the seed.
      final GrayU8 region = (GrayU8) detector.mask.clone();
      // Multiplying the clone by zero gives an all-zero image of the mask's size to mark the
      // filled region.
      PixelMath.multiply(region, 0.0, region);
      // visited starts as the mask itself, so mask pixels already at 255 count as visited and are
      // never expanded.
      final GrayU8 visited = (GrayU8) detector.mask.clone();
      final Stack<Point2> stack = new Stack<>();
      stack.add(new Point2(seedX, seedY));
      while (stack.size() > 0) {
        final Point2 current = stack.pop();
        final int px = (int) current.x;
        final int py = (int) current.y;
        // Neighbours outside the image are pushed and dropped here, so pushing needs no bounds
        // check.
        if (px >= 0 && py >= 0 && px < detector.mask.width && py < detector.mask.height && visited.get(px, py) != 255) {
          // Only zero mask pixels join the region and spread to their four neighbours; a non-zero
          // pixel is just marked visited, which stops the fill at the segment border.
          if (detector.mask.get(px, py) == 0) {
            region.set(px, py, 255);
            stack.add(new Point2(px - 1, py));
            stack.add(new Point2(px, py - 1));
            stack.add(new Point2(px + 1, py));
            stack.add(new Point2(px, py + 1));
          }
          visited.set(px, py, 255);
        }
      }

      // invert maps zero to one and non-zero to zero, so after scaling by 255 the filled region is
      // 0 and every other pixel is 255.
      detector.mask = BinaryImageOps.invert(region, null);
      PixelMath.multiply(detector.mask, 255.0, detector.mask);
      (new Object[1])[0] = detector.mask;
      PageDetector.debugImage("seg");

      // Each finder is tried until one finds the corners.
      final CornerFinder[] finders = detector.cornerFinders;
      final int length = finders.length;
      // The loop body is empty: detect both tests the mask and writes pageCorners, and the first
      // finder returning true ends the search; if all return false the code goes on with the array
      // as it is.
      for (int i = 0; i < length && !finders[i].detect(detector.mask, pageCorners); i++) {}

      // Each corner is shifted in place by the detector's origin plus offset before sorting and
      // refinement read it.
      for (final Point2 corner : pageCorners) {
        corner.set(
            detector.origin.x + detector.offsetX + corner.x,
            detector.origin.y + detector.offsetY + corner.y
        );
      }
      CornerOrder.sortCorners(pageCorners);
      CornerRefiner.refine(pageCorners, PageDetector.refinementRadius(detector.image.getWidth()));

      // library.corners is the array the finders filled, so the stored pair and the library share
      // one array.
      this.storeCorners(this.library.corners, true);
    } catch (Exception exception) {
      ApplicationController.getSettings()
          .reportError(
              ErrorReport.from(exception)
                  .withMessage(
                      Model.instance().text(Strings.ERROR_WHITE_PAGE_DETECTION)
                  ).build().report
          );
    } finally {
      this.osmose.dialogs
          .releaseStates(ScreenshotStateTracker.BusyReason.PROCESSING);
    }
  }

  @Override
  public final void setCorners(final List<Vector2> corners) {
    // Anything but exactly four corners, or a call before a draft is loaded, is ignored.
    if (this.draft != null && corners.size() == 4) {
      this.checkLibrary();

      final Point2[] corners4 = new Point2[4];

      for (int i = 0; i < corners.size() && i < 4; ++i) {
        Vector2 corner = corners.get(i);
        // y is flipped into image rows as in detectPage, with z set to zero; storeCorners flips it
        // back, so the encoded polygon keeps the caller's coordinates.
        corners4[i] = new Point2(
            corner.x,
            this.library.image.height() - corner.y - 1,
            0
        );
      }

      // Hand-set corners are not sent to loadScene.
      this.storeCorners(corners4, false);
    }
  }

  /**
   * Stores the corners with their encoded polygon and moves the edition to its second step.
   *
   * @param corners4
   *         The four corners, in image coordinates.
   * @param createScene
   *         Whether the scene is loaded from the encoded polygon.
   */
  private void storeCorners(final Point2[] corners4, final boolean createScene) {
    // Example: with image height 1000, a corner at row 0 is encoded with y 999, giving the polygon
    // the same bottom-up y as touch points.
    final List<Vector2> flippedCorners4 = Lists.newArrayListWithCapacity(4);

    for (final Point2 corner4 : corners4) {
      flippedCorners4.add(
          new Vector2(
              corner4.x,
              this.library.image.height() - corner4.y - 1
          )
      );
    }

    this.corners = Optional.of(
        new Pair<>(corners4, PolygonEncoder.encode(flippedCorners4))
    );

    if (createScene) {
      EngineCommands.loadScene(this.corners.get().second);
    }

    ViewStateController viewState = this.osmose.timers;
    // Only step 1 advances to step 2; in any other view state the corners are stored and the view
    // stays as it is.
    boolean isWhitePageStep =
        viewState.presenter
            .getProjectState()
            .viewState.equals(
            ViewStateController.ViewState.WHITE_PAGE_EDITION_STEP1);
    if (isWhitePageStep) {
      viewState.setViewState(
          ViewStateController.ViewState.WHITE_PAGE_EDITION_STEP2
      );
    }
  }

  /**
   * Compute the vertical field of view of a draft.
   *
   * @return The vertical field of view of a draft, in degrees.
   */
  final float computeFov() {
    // Example: sensor height 24 and focal 35 give 2·atan(12/35) ≈ 37.85 degrees. NaN, as when both
    // are zero, falls back to 40, while a zero focal with a positive sensor gives 180.
    final float fov = this.draft.sensorSize().y / 2f;
    final float focal = this.draft.focalLength().y;
    final double fovRadian = 2. * Math.atan(fov / focal);
    float fovDegree = (float) Math.toDegrees(fovRadian);
    if (Float.isNaN(fovDegree)) {
      fovDegree = 40;
    }

    return fovDegree;
  }

  @Override
  public final void applyCapture(final WhitePageCapture whitePageCapture) {
    // The freeze request and mode are set before the project is reloaded with this capture.
    this.osmose.projectState.freezeRequested = true;
    this.osmose.setMode(Mode3d.FREEZE_WHITE_PAGE);

    final ConfigLoadOptions options = this.osmose.projectState.current.copy();
    final EnvironmentManager.Captures<WhitePageCapture> capturesBuffer = new EnvironmentManager.Captures<>();

    options.project.environment().whitePageCaptures().copyIn(capturesBuffer);
    capturesBuffer.merge(Optional.of(whitePageCapture));

    // After clear, the environment is rebuilt around this single capture and typed as a capture
    // rather than a draft.
    options.project.clear();
    options.project.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
    options.loadMode = ConfigLoadOptions.ConfigLoadMode.UPDATE_CAPTURE;
    options.project.environment().whitePageCaptures().set(whitePageCapture);
    this.osmose.load(options);
  }

  @Override
  public final boolean restoreCapture() {
    final boolean existingCapture;

    // A non-negative id marks a capture already saved, which is applied again; a new capture with
    // negative id, or no capture, falls back to the current options.
    if (this.capture.isPresent() && this.capture.get().id() >= 0) {
      this.applyCapture(this.capture.get());
      existingCapture = true;
    } else {
      final ConfigLoadOptions options = this.osmose.projectState.current;
      // True when the current options are loaded or hold any configuration; only then does the
      // view switch to the viewer, and the caller learns whether there is something to return to.
      existingCapture = options.isLoaded() || !options.project
          .allConfigurations().isEmpty();
      if (existingCapture) {
        this.osmose.setMode(Mode3d.VIEWER);
      }
    }

    return existingCapture;
  }

  @Override
  public final void saveAsync() {
    // Without stored corners no task starts; the task checks corners again when it runs.
    if (this.corners.isPresent()) {
      // The task runs on the computation scheduler, and its subscription is handed to the
      // presenter's tracker under a label.
      this.osmose.subscriptions
          .track(
              "WhitePage capture saving",
              Completable.fromRunnable(WhitePageSaveTask.create(this))
                  .subscribeOn(Schedulers.computation())
                  .subscribe()
          );
    }
  }

  /**
   * Throws when the white page library is not created.
   */
  final void checkLibrary() {
    if (this.library == null) {
      throw new IllegalStateException("The white page library is not created !");
    }
  }

  /**
   * Drops the draft and the stored corners; the library stays for the next editor.
   */
  final void reset() {
    // capture is left unchanged here; the next loadDraft sets it again.
    this.draft = null;
    this.corners = Optional.absent();
  }
}
