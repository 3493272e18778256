/*
 * Drives a Vuforia AR session. startInit runs Vuforia initialization and then tracker data loading
 * on two chained AsyncTasks, reporting failures through TrackerListener.onError and success as
 * onError(null). Both background steps synchronize on the shared lock. startCamera opens,
 * configures and starts the camera device, rebuilds the projection matrix and sets focus, and
 * stopCamera stops and releases it. The video background size comes from screenWidth, screenHeight
 * and isPortrait, so updateScreenSize and updateOrientation should run before startCamera, and
 * activity must be set before those calls and before startInit.
 */
package com.talrerel.osmose.tracking;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talrerel.osmose.ar.platform.display.ScreenUtils;

import com.vuforia.CameraDevice;
import com.vuforia.Matrix44F;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.Vec2I;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;
import com.vuforia.Vuforia;

public final class VuforiaSession implements Vuforia.UpdateCallbackInterface
{
    /**
     * Set to true only on the main thread in LoadTrackerTask.onPostExecute, after a successful
     * load.
     */
    public boolean trackersLoaded = false;

    public Activity activity;

    public TrackerListener listener;

    public LoadTrackerTask loadTask;

    public InitVuforiaTask callbackHandler;

    private int screenWidth = 0;
    private int screenHeight = 0;

    private final String licenseKey;
    /**
     * Shared by both background tasks, so initialization and data loading never overlap, even
     * across repeated startInit calls.
     */
    public Object lock = new Object();
    public int initFlags = 0;
    public int cameraIndex = 0;

    /**
     * Used both to size the video background and to select the camera's video mode, so the two
     * refer to the same mode.
     */
    final int videoModeIndex;

    private Matrix44F projectionMatrix;

    private boolean isPortrait = false;

    public VuforiaSession(TrackerListener listener, int videoModeIndex, String licenseKey)
    {
        this.videoModeIndex = videoModeIndex;
        this.listener = listener;
        this.licenseKey = licenseKey;
    }

    public final void startCamera(int cameraIndex) throws TrackingException
    {
        this.cameraIndex = cameraIndex;

        // Each camera step logs and throws TrackingException with code 6 on failure, and the steps
        // after it do not run.
        if (!CameraDevice.getInstance().init(cameraIndex))
        {
            String message = "Unable to open camera device: "+cameraIndex;
            Log.e("VuforiaSampleApp", message);
            throw new TrackingException(6,
                    message);
        }

        // configureVideoBackground reads the video mode from the camera device, so it runs only
        // after init succeeds.
        configureVideoBackground();

        if (!CameraDevice.getInstance().selectVideoMode(videoModeIndex))
        {
            Log.e("VuforiaSampleApp", "Unable to set video mode");
            throw new TrackingException(6,
                    "Unable to set video mode");
        }

        if (!CameraDevice.getInstance().start())
        {
            String message = "Unable to start camera device: "+cameraIndex;
            Log.e("VuforiaSampleApp", message);
            throw new TrackingException(6,
                    message);
        }

        Vuforia.setFrameFormat(2, true);

        // Update the projection matrix from the camera calibration
        updateProjection();

        // The listener hears about the start before focus is set, and its boolean result does not
        // affect this method.
        listener.onCameraStarted();

        // The focus mode is set only after the camera has started
        try
        {
            setFocusMode2(1);
        }
        catch (TrackingException e)
        {
            // Fall back to focus mode 0 when mode 1 is not supported
            setFocusMode2(0);
        }
    }

    @Override
    public final void Vuforia_onUpdate(State state)
    {
    }

    public final void updateScreenSize()
    {
        // configureVideoBackground reads these pixel sizes, so they must be current before
        // startCamera.
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(activity);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics. heightPixels;
    }

    public final void updateOrientation()
    {
        // Orientation values other than portrait and landscape leave isPortrait at its previous
        // value.
        switch (activity.getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                isPortrait = true;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                isPortrait = false;
                break;
        }
        Log.i("VuforiaSampleApp", "Activity is in " + (isPortrait ? "PORTRAIT" : "LANDSCAPE"));
    }

    /**
     * Starts the asynchronous setup: Vuforia init, then the tracker data load. Needs activity to be
     * set; the outcome reaches the listener's onError.
     */
    public final void startInit()
    {
        // Each call creates a new task because an AsyncTask instance can be executed only once.
        callbackHandler = new InitVuforiaTask();
        callbackHandler.execute();
    }

    public final class InitVuforiaTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Stays -1 until the first init call and then holds the last Vuforia.init result, which
         * onPostExecute checks for -2.
         */
        private int lastResult = -1;

        private InitVuforiaTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            return initInBackground();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            TrackingException error = null;
            // Runs on the main thread. Success chains into initTrackers and then the data-load
            // task, while each failure becomes a TrackingException passed to onError, and setup
            // stops there.
            if (result)
            {
                Log.d("VuforiaSampleApp",
                        "InitVuforiaTask.onPostExecute: Vuforia initialization successful");

                boolean initTrackersResult = listener.initTrackers();
                if(initTrackersResult)
                {
                    try
                    {
                        loadTask = new LoadTrackerTask();
                        // An exception while creating or starting the task is reported with the
                        // same code and message the load task uses for a failed load.
                        loadTask.execute();
                    }
                    catch (Exception e)
                    {
                        error = new TrackingException(3,
                                "Loading tracking data set failed");
                        Log.e("VuforiaSampleApp", "Loading tracking data set failed");
                        listener.onError(error);
                    }
                }
                else
                {
                    error = new TrackingException(2,
                            "Failed to initialize trackers");
                    listener.onError(error);
                }
            } else
            {
                String logMessage;

                // Check if initialization failed because the device is not
                // supported.
                if (lastResult == -2)
                {
                    logMessage = "Failed to initialize Vuforia because this "
                            + "device is not supported.";
                } else
                {
                    logMessage = "Failed to initialize Vuforia.";
                }

                Log.e("VuforiaSampleApp", "InitVuforiaTask.onPostExecute: " + logMessage
                        + " Exiting.");

                // Send the error to the listener
                error = new TrackingException(0, logMessage);
                listener.onError(error);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }

        private Boolean initInBackground()
        {
            // Prevent concurrency issues by locking on the shared lock
            synchronized (lock)
            {
                Vuforia.setInitParameters(activity, initFlags, licenseKey);

                // Example: init returning 30, 70, then 100 publishes each value and stops at 100,
                // while a first result of -2 stops the loop at once.
                do
                {
                    // Vuforia.init() reports the initialization progress in
                    // percent (0 ... 100); a negative value is an error
                    lastResult = Vuforia.init();

                    publishProgress(lastResult);

                    // Stop when cancelled, on error or once complete
                } while (!isCancelled() && lastResult >= 0 && lastResult < 100);
                // A loop that ends at 100 gives true and a negative result gives false; the value
                // is read while the lock is still held.
                return (lastResult > 0);
            }
        }
    }

    public final class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
    {
        private LoadTrackerTask()
        {
        }

        // Load the tracker data set
        @Override
        protected Boolean doInBackground(Void... params)
        {
            return loadTrackerInBackground();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            TrackingException error = null;
            Log.d("VuforiaSampleApp",
                    "LoadTrackerTask.onPostExecute: execution "
                            + (result ? "successful" : "failed"));

            if (!result)
            {
                Log.e("VuforiaSampleApp", "Failed to load tracker data.");
                error = new TrackingException(3,
                        "Failed to load tracker data.");
            } else
            {
                System.gc();

                // Vuforia_onUpdate, empty here, is registered for per-frame updates only once the
                // data has loaded.
                Vuforia.registerCallback(VuforiaSession.this);

                trackersLoaded = true;
            }
            // A null error means the trackers were loaded
            listener.onError(error);
        }

        private Boolean loadTrackerInBackground()
        {
            // Prevent concurrency issues by locking on the shared lock
            synchronized (lock)
            {
                // The listener's boolean becomes the task result, which decides whether
                // onPostExecute builds an error.
                return listener.loadTrackerData();
            }
        }
    }

    public final void updateProjection()
    {
        // Near and far planes are 10 and 5000, and the matrix is rebuilt from the current camera
        // calibration on every startCamera.
        projectionMatrix = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(),
                10.0f, 5000.0f);
    }

    public final void stopCamera()
    {
        // The listener is told first, while the camera still runs, and then the device is stopped
        // and deinitialized, so a later startCamera can init it again.
        listener.onCameraStopped();
        CameraDevice.getInstance().stop();
        CameraDevice.getInstance().deinit();
    }

    /**
     * A false from setFocusMode becomes TrackingException code 7, so any value this method returns
     * is true.
     */
    private static boolean setFocusMode2(int mode) throws TrackingException
    {
        boolean result = CameraDevice.getInstance().setFocusMode(mode);
        if (!result)
        {
            throw new TrackingException(7,
                    "Failed to set focus mode: " + mode);
        }
        return result;
    }

    public final void configureVideoBackground()
    {
        CameraDevice cameraDevice = CameraDevice.getInstance();
        VideoMode vm = cameraDevice.getVideoMode(videoModeIndex);

        VideoBackgroundConfig config = new VideoBackgroundConfig();
        config.setEnabled(true);
        config.setPosition(new Vec2I(0, 0));

        // In portrait the camera image is rotated, so its width and height swap
        int vmWidth = isPortrait ? vm.getHeight() : vm.getWidth();
        int vmHeight = isPortrait ? vm.getWidth() : vm.getHeight();

        // Fit the screen width, or the screen height when the scaled video is too short
        int xSize = screenWidth;
        // Scales the video height by screen width over video width, which keeps the aspect ratio;
        // the float cast keeps the ratio from being truncated to an integer.
        int ySize = (int) (vmHeight * (screenWidth / (float) vmWidth));

        // Fitting the height makes the background cover the whole screen, with the extra width
        // running past the screen edges.
        if (ySize < screenHeight)
        {
            // Example: video 1280x720 on a 1920x1200 screen gives ySize 1080, which is too short.
            // Height is then used instead: 1200 * (1280/720) = 2133, for a size of 2133x1200.
            xSize = (int) (screenHeight * (vmWidth / (float) vmHeight));
            ySize = screenHeight;
        }

        config.setSize(new Vec2I(xSize, ySize));

        config.setReflection(2);

        Log.i("VuforiaSampleApp", "Configure Video Background : Video (" + vm.getWidth() + " , " + vm.getHeight() + "), Screen (" + screenWidth + " , " + screenHeight + "), mSize (" + xSize + " , " + ySize + ")");

        // The renderer is a singleton, so this config replaces any earlier one for the whole
        // process.
        Renderer.getInstance().setVideoBackgroundConfig(config);
    }
}
