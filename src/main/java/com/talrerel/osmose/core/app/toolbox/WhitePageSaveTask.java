/*
 * Saves the corners stored in a WhitePageDetector as a white page capture, on the computation
 * thread chosen by saveAsync. When the library asks for refinement, the four corners are first
 * rotated so the end of the shortest edge comes first. They are then rotated again to the order
 * whose projected up axis gives the largest dot product with a vanishing point found from line
 * segments in the photo. The library camera frame for the final order supplies position, direction
 * and up, which are written into the existing capture or into a new one built from the draft
 * photo. The owner's capture and corners are then cleared, and the capture is either saved as new
 * project data or applied to the current project state.
 */
package com.talrerel.osmose.core.app.toolbox;

import boofcv.alg.filter.blur.BlurImageOps;
import boofcv.factory.feature.detect.line.FactoryDetectLineAlgs;
import boofcv.struct.image.GrayF32;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.GdxConverter;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.e.geometry.Opening;
import com.talrerel.vision.detection.page.CameraFrame;
import com.talrerel.vision.detection.page.PageCamera;
import com.talrerel.vanishing.PointLineMatcher;
import com.talrerel.vanishing.VanishConfig;
import com.talrerel.vanishing.VanishingPointDetector;
import com.talrerel.vision.error.ComputationException;
import com.talrerel.vision.error.UninitializedCameraException;
import com.talrerel.vision.geometry.Line2;
import com.talrerel.vision.geometry.Point2;
import com.talrerel.vision.image.PixelSource;

import com.badlogic.gdx.math.Vector3;

import georegression.struct.line.LineSegment2D_F32;
import georegression.struct.point.Point2D_F64;
import georegression.struct.point.Point3D_F64;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class WhitePageSaveTask implements Runnable {

    /**
     * Supplies corners, draft, library and presenter, and receives the updated capture state.
     */
    private final WhitePageDetector owner;

    /**
     * A new {@link WhitePageSaveTask}.
     *
     * @param owner
     *         The detector whose capture is saved.
     */
    private WhitePageSaveTask(final WhitePageDetector owner) {
        this.owner = owner;
    }

    /**
     * Create a {@link Runnable} which saves the white page capture of the given {@link
     * WhitePageDetector}.
     *
     * @param owner
     *         The detector whose capture is saved.
     *
     * @return a new {@link WhitePageSaveTask}.
     */
    public static Runnable create(final WhitePageDetector owner) {
        return new WhitePageSaveTask(owner);
    }

    @Override
    public final void run() {
        if (this.owner.corners.isPresent()) {
            try {
                // Opens the saving busy state released in finally; it comes after the outer check,
                // so an owner without corners never shows it.
                this.owner.osmose.dialogs.startSaving();
                if (this.owner.corners.isPresent()) {
                    this.owner.checkLibrary();
                    // Same array as the stored pair's first element, so every reorder below
                    // changes it in place; after a tap detection it is also library.corners.
                    Point2[] points = this.owner.corners.get().first;
                    final String cornersJson =
                        this.owner.corners.get().second;

                    // Without refine the detected order is kept and only the camera update below
                    // runs.
                    if (this.owner.library.refine) {
                        {
                            if (this.owner.library.debug) {
                                System.out.println("## POINTS [ BEFORE ]");
                                for (final Point2 point : points) {
                                    System.out.println(point.toString());
                                }
                            }

                            // TRI NAIF sur le perimetre
                            float distMin = 999999.F;
                            int i1 = 0;
                            for (int i = 0; i < points.length; ++i) {
                                final Point2 p1 = points[i];
                                // The modulo wraps the last edge back to the first corner, so all
                                // four sides are measured.
                                final int i2 = (i + 1) % points.length;
                                final Point2 p2 = points[i2];

                                final float distance = p1.distance(p2);

                                if (distance < distMin) {
                                    distMin = distance;
                                    i1 = i2;
                                }
                            }

                            // The copy keeps the old order while points is overwritten; the
                            // rotation keeps the cyclic order and only moves the start, and the
                            // four writes need exactly four points.
                            final Point2[] buffer =
                                new Point2[points.length];
                            for (int i = 0; i < points.length; ++i) {
                                buffer[i] = points[i];
                            }

                            points[0] = buffer[i1];
                            points[1] = buffer[(i1 + 1) % points.length];
                            points[2] = buffer[(i1 + 2) % points.length];
                            points[3] = buffer[(i1 + 3) % points.length];
                        }

                        {
                            try {
                                final Point2[] vp;

                                final PixelSource image =
                                    this.owner.library.image;
                                // use default values
                                final VanishConfig.Params params =
                                    new VanishConfig.Params();
                                // create class used to do all the work
                                final VanishConfig vanishConfig =
                                    new VanishConfig(params);

                                GrayF32 gray =
                                    new GrayF32(
                                        image.width(),
                                        image.height()
                                    );
                                // Each pixel's low three bytes are averaged as r, g and b;
                                // example: 0x00336699 gives (153 + 102 + 51) / 3 = 102.
                                for (int y = 0; y < image.height(); ++y) {
                                    for (int x = 0; x < image.width(); ++x) {
                                        final int pixel = image.pixel(x, y);
                                        final int r = 0xff & pixel;
                                        final int g = 0xff & (pixel >> 8);
                                        final int b = 0xff & (pixel >> 16);
                                        gray.set(
                                            x,
                                            y,
                                            (float) (r + g + b) / 3f
                                        );
                                    }
                                }

                                GrayF32 edges =
                                    new GrayF32(
                                        image.width(),
                                        image.height()
                                    );
                                // Gaussian blur of the gray image into edges, with sigma weight
                                // and radius twice the weight truncated to int; the line detector
                                // reads this blurred image.
                                BlurImageOps.gaussian(
                                    gray,
                                    edges,
                                    vanishConfig.params.weight,
                                    (int) (vanishConfig.params.weight * 2),
                                    null
                                );

                                final List<LineSegment2D_F32> detected =
                                    FactoryDetectLineAlgs
                                        .lineRansac(
                                            vanishConfig.params.maxIterations,
                                            vanishConfig.params.minLineCount,
                                            vanishConfig.params.inlierThreshold,
                                            true,
                                            GrayF32.class,
                                            GrayF32.class
                                        ).detect(edges);

                                // Scores are segment lengths; minScore is overwritten below, so
                                // only the sum and maximum from this loop matter.
                                float minScore = 0f;
                                float maxScore = 0f;
                                float acc = 0f;
                                for (final LineSegment2D_F32 line : detected) {
                                    float score = line.getLength();

                                    acc += score;
                                    if (score > maxScore) {
                                        maxScore = score;
                                    }
                                }

                                // Example: lengths 10, 20 and 90 with tolerance 0.5 give average
                                // 40 and threshold 40 + 50 × 0.5 = 65, so only the 90 segment
                                // stays. With no segments the average is NaN, no length compares
                                // greater, and the kept list is empty.
                                final float avgScore = acc / detected.size();
                                minScore =
                                    avgScore +
                                        (maxScore - avgScore) *
                                            vanishConfig.params.tolerance;

                                final List<LineSegment2D_F32> filteredDetections =
                                    new ArrayList<>();

                                for (int i = 0; i < detected.size(); ++i) {
                                    final LineSegment2D_F32 d = detected.get(i);
                                    if (d.getLength() > minScore) {
                                        filteredDetections.add(d);
                                    }
                                }

                                // Kept segments become Line2 objects from their two end points, in
                                // the same order, for the vanishing point search.
                                final Line2[] lines =
                                    new Line2[filteredDetections.size()];
                                for (int i = 0; i < filteredDetections.size();
                                     ++i) {
                                    final LineSegment2D_F32 c1 =
                                        filteredDetections.get(i);
                                    final Line2 line =
                                        new Line2(
                                            new Point2(
                                                c1.getA().x,
                                                c1.getA().y
                                            ),
                                            new Point2(
                                                c1.getB().x,
                                                c1.getB().y
                                            )
                                        );
                                    lines[i] = line;
                                }

                                // Only vp[0] is used for scoring below, so vp must hold at least
                                // one point.
                                vp =
                                    VanishingPointDetector
                                        .detectVanishingPoints(
                                            lines,
                                            image.width(),
                                            image.height()
                                        );
                                PointLineMatcher.assignLines(lines, vp);

                                System.out.println("Vanishing points : ");
                                for (final Point2 v : vp) {
                                    System.out.println("0 ] " + v.toString());
                                }
                                System.out.println("---");

                                // Starts at the origin and becomes the centroid of the corners;
                                // the division by 4 holds only for four points.
                                Point2 mid = new Point2();
                                for (final Point2 p : points) {
                                    mid.x += p.x;
                                    mid.y += p.y;
                                    mid.z += p.z;
                                }

                                mid.x /= 4.F;
                                mid.y /= 4.F;
                                mid.z /= 4.F;
                                System.out.println("##> MID : " + mid.toString());

                                // World up (0, 1, 0) is projected through the library camera and
                                // taken relative to mid to get an image direction for the up axis.
                                final Point2 Y = new Point2(0, 1, 0);

                                float optiScore = 0.F;
                                int optiIdx = 0;
                                // Each pass scores the current corner order, then rotates it by
                                // one; four passes bring the array back to its starting order.
                                for (int i = 0; i < points.length; ++i) {
                                    for (final Point2 point : points) {
                                        System.out.println(
                                            "##> corner : " + point.toString()
                                        );
                                    }

                                    // The camera is read after this call with the current
                                    // rotation; a camera without a projection throws
                                    // UninitializedCameraException.
                                    this.owner.library.setPoints(points);

                                    final float axisX = Y.x;
                                    final float axisY = Y.y;
                                    final float axisZ = Y.z;
                                    final PageCamera camera =
                                        this.owner.library.camera;
                                    if (camera.projection == null) {
                                        throw new UninitializedCameraException();
                                    }
                                    final Point2D_F64 projected =
                                        camera.projection.transform(
                                            new Point3D_F64(axisX, axisY, axisZ)
                                        );

                                    // A null projection gives a Point2.Undefined as the base of vY
                                    // instead of a plain point.
                                    final Point2 vY =
                                        (projected == null
                                            ? new Point2.Undefined()
                                            : new Point2(
                                                (float) projected.x,
                                                (float) projected.y
                                            )).subtract(mid);

                                    System.out.println(
                                        "##> Vert direction =" + vY
                                    );

                                    final Point2 vanishingPoint = vp[0];
                                    final Point2 vU =
                                        vanishingPoint.subtract(mid);
                                    System.out.println(
                                        "##> Vp direction   = " + vU
                                    );

                                    final Point2 vDirection =
                                        vanishingPoint.subtract(mid);
                                    // The largest absolute dot product of the up direction and the
                                    // vp[0] direction wins, z included; the vectors are not
                                    // normalized, so their lengths count as well as their angle.
                                    final float planarDot =
                                        vY.x * vDirection.x + vY.y * vDirection.y;
                                    final float score =
                                        Math.abs(vY.z * vDirection.z + planarDot);

                                    System.out.println("##> score : " + score);
                                    // Strict > keeps the earliest pass on ties; if no score
                                    // exceeds zero, optiIdx stays 0 and the starting order is
                                    // kept.
                                    if (score > optiScore) {
                                        optiScore = score;
                                        optiIdx = i;
                                    }

                                    // Rotate the corners by one
                                    {
                                        final Point2 buffer = points[0];
                                        points[0] = points[1];
                                        points[1] = points[2];
                                        points[2] = points[3];
                                        points[3] = buffer;
                                    }
                                }
                                System.out.println(
                                    "##> Best index : " + optiIdx
                                );
                                // Example: optiIdx 2 rotates twice, so the order becomes 2, 3, 0,
                                // 1 of the order before scoring.
                                for (int i = 0; i < optiIdx; ++i) {
                                    final Point2 buffer = points[0];
                                    points[0] = points[1];
                                    points[1] = points[2];
                                    points[2] = points[3];
                                    points[3] = buffer;
                                }
                                this.owner.library.setPoints(points);
                            } catch (final ComputationException exception) {
                                exception.printStackTrace();
                            }
                        }

                        if (this.owner.library.debug) {
                            System.out.println("## POINTS [ AFTER ] ");
                            for (final Point2 point : points) {
                                System.out.println(point.toString());
                            }
                        }
                    }

                    // The final order goes back into the library and to setPoints before the frame
                    // is read; dirty is set, the reverse of loadDraft, which clears it.
                    this.owner.library.corners = points;
                    this.owner.library.setPoints(points);
                    this.owner.library.dirty = true;

                    // The frame after setPoints gives position, direction and up, copied into
                    // libGDX vectors for GdxConverter.
                    final CameraFrame frame1 =
                        this.owner.library.camera.frame;

                    final Vector3 position =
                        new Vector3(
                            frame1.position.x,
                            frame1.position.y,
                            frame1.position.z
                        );
                    final Vector3 direction =
                        new Vector3(
                            frame1.direction.x,
                            frame1.direction.y,
                            frame1.direction.z
                        );
                    final Vector3 up =
                        new Vector3(
                            frame1.up.x,
                            frame1.up.y,
                            frame1.up.z
                        );

                    if (this.owner.capture.isPresent()) {
                        // A capture photo that differs from the draft's means a new photo was
                        // taken; it is copied into the user capture cache and the camera data is
                        // taken from the draft.
                        if (!this.owner.capture.get()
                                .getOriginalPhoto()
                                .equals(this.owner.draft.mainPhoto())) {
                            final String finalPath =
                                new File(
                                    FileCache.cacheDirectory(
                                        DirectoryType.USER_CAPTURE
                                    ),
                                    BaseCapture.captureFileName()
                                ).getAbsolutePath();

                            // The old photo path is kept and handed to setPhotoToDelete rather
                            // than deleted here.
                            final Optional<String> oldPhoto =
                                this.owner.capture.get().getOriginalPhoto();
                            this.owner.capture.get()
                                .setOriginalPhoto(
                                    Model.files().updateUniqueFile(
                                        Optional.absent(),
                                        this.owner.draft.mainPhoto(),
                                        finalPath
                                    )
                                );
                            this.owner.capture.get().setPhotoToDelete(oldPhoto);
                            // The new photo is shown as taken: the old one's correction is dropped.
                            this.owner.capture.get().setPhoto(Optional.absent());

                            // Focal, sensor and field of view all come from the draft's y
                            // components, the same ones computeFov uses.
                            this.owner.capture.get()
                                .setFocalLength(
                                    this.owner.draft
                                        .focalLength()
                                        .y
                                );
                            this.owner.capture.get()
                                .setSensorSize(
                                    this.owner.draft.sensorSize().y
                                );
                            this.owner.capture.get()
                                .setFov(this.owner.computeFov());
                        }

                        // For any existing capture, the polygon and camera vectors are written,
                        // and the original camera values are set to the same vectors, so both
                        // start equal after a save.
                        this.owner.capture.get()
                            .setDetectedPage(cornersJson);
                        this.owner.capture.get()
                            .setCameraPosition(
                                GdxConverter.toDoubleVector(position)
                            );
                        this.owner.capture.get()
                            .setOriginalCameraPosition(
                                GdxConverter.toDoubleVector(position)
                            );
                        this.owner.capture.get()
                            .setCameraDirection(
                                GdxConverter.toDoubleVector(direction)
                            );
                        this.owner.capture.get()
                            .setOriginalCameraDirection(
                                GdxConverter.toDoubleVector(direction)
                            );
                        this.owner.capture.get()
                            .setCameraUp(GdxConverter.toDoubleVector(up));
                        this.owner.capture.get()
                            .setOriginalCameraUp(GdxConverter.toDoubleVector(up));
                    } else {
                        // With no capture yet, a new one is built; the factory passes a file name
                        // under which the draft photo is copied into the user capture cache.
                        this.owner.capture =
                            Optional.of(
                                WhitePageCapture.from(fileName -> {
                                    // Opening carries the capture data: name holds the polygon,
                                    // position, rotation and scale hold camera position, direction
                                    // and up, depth the field of view, minSize and maxSize the
                                    // focal and sensor heights, and label the copied photo path.
                                    final Opening opening = new Opening();
                                    opening.name = cornersJson;
                                    opening.position = GdxConverter.toDoubleVector(position);
                                    opening.rotation = GdxConverter.toDoubleVector(direction);
                                    opening.scale = GdxConverter.toDoubleVector(up);
                                    opening.depth = this.owner.computeFov();
                                    opening.minSize = Optional.of(this.owner.draft
                                        .focalLength()
                                        .y);
                                    opening.maxSize = Optional.of(this.owner.draft
                                        .sensorSize()
                                        .y);
                                    // orNull turns an absent copy result into a null label.
                                    opening.label = Model.files()
                                        .updateUniqueFile(
                                            Optional.absent(),
                                            this.owner.draft.mainPhoto(),
                                            new File(
                                                FileCache.cacheDirectory(
                                                    DirectoryType.USER_CAPTURE
                                                ),
                                                fileName
                                            ).getAbsolutePath()
                                        )
                                        .orNull();
                                    return opening;
                                })
                            );
                    }
                }
                // The same capture object, not a copy; clearing capture and corners means a
                // further save needs new corners.
                final WhitePageCapture clone = this.owner.capture.get();

                this.owner.capture = Optional.absent();
                this.owner.corners = Optional.absent();

                // A negative id marks a capture never saved: it goes through the product service,
                // whose callback loads the returned project with ErrorLogger reporting errors; a
                // saved capture is applied to the current project state instead.
                if (clone.id() < 0) {
                    ApplicationController.getProductService()
                        .save(
                            this.owner.osmose.projectState.current,
                            clone,
                            project -> ConfiguratorLauncher
                                .loadProject(
                                    this.owner.osmose.subscriptions,
                                    ErrorLogger.instance(),
                                    project
                                )
                        );
                } else {
                    this.owner.osmose.projectState.applyCapture(clone);
                }
            } finally {
                // Releases the state opened by startSaving, even when saving throws.
                this.owner.osmose.dialogs
                    .releaseStates(ScreenshotStateTracker.BusyReason.SAVING);
            }
        }
    }
}
