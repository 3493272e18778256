package com.talrerel.osmose.core.capture.persistence;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.db.capture.CaptureDao;
import com.talrerel.osmose.core.db.capture.DatabaseHelper;
import com.talrerel.osmose.core.persistence.exceptions.CaptureException;
import com.talrerel.osmose.core.persistence.utils.DateFormats;
import com.talrerel.osmose.core.e.function.BiFunction;
import com.talrerel.osmose.core.utils.geometry.Vector3;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;

import java.io.File;
import java.sql.SQLDataException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Loads and saves a project's captures through the capture DAO. Each load method returns true
 * straight away when the project's environment type does not use that kind of capture, so a false
 * result always means the data was expected but not found.
 */
public final class CaptureManager extends AbstractCache {

    /** The user's database the captures are stored in. */
    public final DatabaseHelper repository;

    public CaptureManager(CacheContext cacheContext) {
        super(cacheContext);
        repository = cacheContext.localDatabase;
    }

    /** The stored captures, as a cache whose entries can be invalidated. */
    public final CaptureManager cache() {
        return this;
    }

    /**
     * Forgets the stored mask of a capture whose mask write failed, so that no half-updated mask
     * is loaded with it again.
     */
    public final void invalidate(BaseCapture.CaptureType captureType, long captureId) {
        captureDao().deleteMasks(captureType, captureId);
    }

    public final CaptureDao captureDao() {
        return context.database.instance().captureDao();
    }

    /**
     * Throws CaptureException if the DAO returns a different number of ids than there are
     * captures, before any id is set. Ids are assigned by position, so the DAO must return them in
     * the same order the set iterates.
     */
    public final void saveCaptures(
            BaseCapture.CaptureType type, Set<? extends BaseCapture> captures, long projectId) {
        List<Long> captureIds = captureDao().insertCaptures(type, captures, projectId);
        if (captureIds.size() != captures.size()) {
            throw new CaptureException("Error during capture saving !");
        }
        int cursor = 0;
        for (BaseCapture capture : captures) {
            capture.setId(captureIds.get(cursor));
            cursor++;
        }
        // Runs only after every capture has received its database id above, so the masks are
        // inserted for captures that carry their new ids.
        captureDao().insertMasks(type, captures);
    }

    public final void updateCaptureInBackground(BaseCapture capture, CapturePart... parts) {
        // Queued on the database executor, so this returns before anything is written. The task
        // does nothing for a capture whose id is below 0.
        context.database.instance().execute(CaptureSaveTask.create(this, capture, parts));
    }

    /** Tries to load the room configuration stored in database and associate it to the given model. */
    public final boolean loadRoomConfiguration(Project model) {
        if (model.environment().type() != EnvironmentType.ROOM_3D) {
            // No room to retrieve
            return true;
        }

        // Only the first row is read; any further rows are ignored. The finally block closes the
        // cursor on every return path.
        QueryResult cursorCapture = captureDao().buildEnvironmentRoomQuery(model.id());
        try {
            if (cursorCapture.next()) {
                try {
                    Optional<Configuration> loadedRoom =
                            context.configurations().loadConfigurationById(cursorCapture.getLong(0));
                    if (loadedRoom.isPresent()) {
                        model.addConfiguration(loadedRoom.get());
                        return true;
                    } else {
                        return false;
                    }
                } catch (SQLDataException e) {
                    // The room is not in the database.
                    return false;
                }
            } else {
                // The room is not linked to the project.
                return false;
            }
        } finally {
            cursorCapture.close();
        }
    }

    /** Tries to load the server captures stored in database and associate them to the given model. */
    public final boolean loadServerCapture(Project model) {
        if (model.environment().type() != EnvironmentType.SERVER_CAPTURE) {
            // No server capture to retrieve
            return true;
        }

        Optional<Long> idServerCapture = Optional.absent();

        // Only the first row is read. The id stays absent when there is no row or when column 0
        // holds no value.
        QueryResult cursorCapture = captureDao().buildPrecomputedQuery(model.id());
        try {
            if (cursorCapture.next()) {
                idServerCapture = cursorCapture.getOptionalLong(0);
            }
        } finally {
            cursorCapture.close();
        }

        Optional serverCapture = Optional.absent();

        // Stays absent if the server capture could not be found in database
        if (idServerCapture.isPresent()) {
            serverCapture =
                    Optional.fromNullable(
                            context.serverCaptures().find(idServerCapture.get()));
        }

        if (serverCapture.isPresent()) {
            model.environment().serverCaptures().set(serverCapture);
            return true;
        }

        // The server capture is not in the database.
        return false;
    }

    /**
     * Tries to load the user capture stored in database and associate them to the given model.
     */
    public final boolean loadUserCaptures(Project model) {
        // Any CaptureException from loadCaptures gives false, including when no valid capture is
        // left. Other exceptions propagate.
        boolean ok = true;
        if (model.environment().type() == EnvironmentType.USER_CAPTURE) {
            try {
                List<UserCapture> captures =
                        loadCaptures(model, BaseCapture.CaptureType.USER, UserCaptureFactory.instance());
                model.environment().userCaptures().add(captures);
            } catch (CaptureException e) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Tries to load a whitepage capture stored in database and associate them to the given model.
     */
    public final boolean loadWhitePageCapture(Project model) {

        // Unlike loadUserCaptures, a CaptureException is not caught here. It propagates after the
        // white page captures are cleared.
        if (model.environment().type() != EnvironmentType.WHITEPAGE_CAPTURE) {
            // No WhitePageCapture to retrieve
            return true;
        }

        try {
            final List<WhitePageCapture> whitePageCaptures =
                    loadCaptures(model, BaseCapture.CaptureType.WHITEPAGE, WhitePageCaptureFactory.instance());

            // Exactly one capture is accepted. An empty result never reaches this point because
            // loadCaptures throws, and two or more captures give false.
            if (whitePageCaptures.size() == 1) {
                model.environment().whitePageCaptures().set(whitePageCaptures.get(0));
                return true;
            }
        } catch (Exception e) {
            // Leaves no partly set white page capture behind before rethrowing.
            model.environment().whitePageCaptures().clear();
            throw e;
        }
        return false;
    }

    /**
     * Row columns: 0 id, 1 update date, 3 original photo, 4 photo, 5 fov, 6 focal length, 7 sensor
     * size, 8-10 position, 11-13 direction, 14-16 up, 17-25 the original position, direction and
     * up, 26 detected page (white page only). Throws CaptureException on an unparsable date or
     * when no valid capture remains. Both cursors are always closed.
     */
    private <T extends BaseCapture> List<T> loadCaptures(
            Project model, BaseCapture.CaptureType captureType, BiFunction<Long, Optional<Date>, T> generator) {

        List<T> projectCaptures = Lists.newArrayList();
        QueryResult cursorCapture = captureDao().buildCaptureQuery(captureType, model.id());
        try {
            // For each capture type of the project, we try to load it
            while (cursorCapture.next()) {

                // Create the capture with its update date
                final T capture;
                try {
                    // The capture is built before its validity is known, because its id is still
                    // needed below to find and delete its mask.
                    capture =
                            generator.apply(
                                    /* id */ cursorCapture.getLong(0),
                                    /* lastUpdateDate */ Optional.of(
                                            DateFormats.parse(cursorCapture.getString(1))));
                } catch (ParseException e) {
                    // One bad date aborts the whole load, not just this row.
                    throw new CaptureException(
                            "Cannot retrieve the update date for project " + model.id());
                }

                boolean validCapture = true;
                // A missing original photo file marks the whole row invalid. The other columns are
                // then not read.
                Optional<File> originalPhoto = cursorCapture.getFile(3);

                if (originalPhoto.isPresent()) {
                    capture.setOriginalPhoto(Optional.of(originalPhoto.get().getAbsolutePath()));

                    Optional<File> photo = cursorCapture.getFile(4);
                    capture.setPhoto(photo.isPresent()
                            ? Optional.of(photo.get().getAbsolutePath())
                            : Optional.absent());

                    capture.setFov(cursorCapture.getDouble(5));
                    capture.setFocalLength(cursorCapture.getFloat(6));
                    capture.setSensorSize(cursorCapture.getFloat(7));
                    capture.setCameraPosition(new Vector3(
                            cursorCapture.getDouble(8),
                            cursorCapture.getDouble(9),
                            cursorCapture.getDouble(10)));
                    capture.setCameraDirection(new Vector3(
                            cursorCapture.getDouble(11),
                            cursorCapture.getDouble(12),
                            cursorCapture.getDouble(13)));
                    capture.setCameraUp(new Vector3(
                            cursorCapture.getDouble(14),
                            cursorCapture.getDouble(15),
                            cursorCapture.getDouble(16)));
                    capture.setOriginalCameraPosition(new Vector3(
                            cursorCapture.getDouble(17),
                            cursorCapture.getDouble(18),
                            cursorCapture.getDouble(19)));
                    capture.setOriginalCameraDirection(new Vector3(
                            cursorCapture.getDouble(20),
                            cursorCapture.getDouble(21),
                            cursorCapture.getDouble(22)));
                    capture.setOriginalCameraUp(new Vector3(
                            cursorCapture.getDouble(23),
                            cursorCapture.getDouble(24),
                            cursorCapture.getDouble(25)));

                    if (captureType == BaseCapture.CaptureType.WHITEPAGE) {
                        ((WhitePageCapture) capture).setDetectedPage(cursorCapture.getString(26));
                    }

                } else {
                    // File has been deleted without updating the database, delete the value
                    // photographies and corresponding mask
                    captureDao().deleteCapture(captureType, cursorCapture.getLong(0));

                    validCapture = false;
                }

                // Retrieve the file mask associated to the capture
                QueryResult cursorMask = captureDao().buildMaskQuery(captureType, capture.id());
                try {
                    // Only the first mask row of a capture is used. Mask columns: 0 mask id, 2
                    // file, 3 the outline passed to setMask.
                    if (cursorMask.next()) {
                        Optional<File> mask = cursorMask.getFile(2);
                        if (validCapture) {

                            if (mask.isPresent()) {
                                capture
                                        .mask()
                                        .setMask(Optional.of(mask.get().getAbsolutePath()), cursorMask.getString(3));
                                capture.mask().setId(cursorMask.getLong(0));
                            } else {
                                // File has been deleted without updating the database, delete
                                // the mask associated to the deleted photography
                                captureDao().deleteMasks(captureType, capture.id());
                            }

                        } else {
                            // Our photography is not valid, we delete the maskCapture
                            FileCache.deleteFile(mask);
                            captureDao().deleteMasks(captureType, capture.id());
                        }
                    }
                } finally {
                    cursorMask.close();
                }

                // Invalid rows have already been deleted from the database. Skipping them here
                // lets the loop go on with the remaining rows.
                if (validCapture) {
                    projectCaptures.add(capture);
                }
            }

            // Thrown inside the try, so the capture cursor is still closed.
            if (projectCaptures.isEmpty()) {
                throw new CaptureException("Cannot find captures for project : " + model.id());
            }
        } finally {
            cursorCapture.close();
        }
        return projectCaptures;
    }

    /**
     * Collects the original photo, photo and mask files of every capture of the given type in the
     * project. Null paths are skipped, so the list can be shorter than three files per capture,
     * and it can be empty.
     */
    public final List<File> listCaptureFiles(BaseCapture.CaptureType captureType, long projectId) {

        List<File> files = Lists.newArrayList();
        List<Long> maskIds = Lists.newArrayList();

        // Retrieve all files associated to the photos of the project
        QueryResult cursor = captureDao().buildPhotoQuery(captureType, projectId);
        try {
            while (cursor.next()) {
                String origFile = cursor.getString(0);
                if (origFile != null) {
                    files.add(new File(origFile));
                }

                String file = cursor.getString(1);
                if (file != null) {
                    files.add(new File(file));
                }

                // Retrieve the id of the mask
                maskIds.add(cursor.getLong(2));
            }
        } finally {
            cursor.close();
        }

        // Retrieve all files associated to the masks of the project
        if (!maskIds.isEmpty()) {
            QueryResult cursorMask = captureDao().buildMaskFileQuery(captureType, maskIds);
            try {
                while (cursorMask.next()) {
                    String file = cursorMask.getString(0);
                    if (file != null) {
                        files.add(new File(file));
                    }
                }
            } finally {
                cursorMask.close();
            }
        }

        return files;
    }

    /**
     * Selects which parts of a capture updateCaptureFields writes in a background update.
     */
    public enum CapturePart {
        CAMERA_PARAMETERS,
        ORIGINAL_PHOTO,
        PHOTO,
        VERTICALITY
    }
}
