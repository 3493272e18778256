/*
 * Drives the app end to end on the host under Robolectric with native graphics. start() brings up
 * the local API server, registers a binder for every manifest service, then walks at most five
 * screens, each built from the intent the previous screen started. follow() keeps running the main
 * looper, logs and snapshots the screen whenever its joined visible texts change, and returns the
 * next started activity's intent. The walk ends when no intent comes within the timeout, and the
 * server is stopped in a finally block whatever happens.
 */
package com.talrerel.osmose;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.stubs.apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (host code, not a test: run it with -Dtest=StartRunner). It starts the API
 * stand-in server, then plays Android's part: the manifest's Application, its services bound when
 * asked, and the launcher activity built through Robolectric's activity controller. It follows each
 * activity the app starts, printing each screen's visible texts and writing a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /**
     * How long follow waits on one screen for it to start another activity before the walk ends.
     */
    private static final long SCREEN_TIMEOUT_MS = 120_000;

    @Test
    public void start() throws Exception {
        final File root = root();
        // Serves the files under stubs/api-server on port 8766, and start()'s result is printed as
        // its address.
        final ApiServer server = new ApiServer(new File(root, "stubs/api-server"), 8766);
        System.out.println("API stand-in on " + server.start());
        try {
            final Application app = RuntimeEnvironment.getApplication();
            // The bindings are registered before the first activity is built, since its setup may
            // already call bindService.
            bindManifestServices(app);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // A null intent (no launch intent, or a screen that timed out) ends the walk, as does
            // a sixth screen.
            for (int screen = 1; intent != null && screen <= 5; screen++) {
                // The activity class is loaded by name from the intent's component, and setup()
                // takes it through its lifecycle until visible.
                final Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                intent = follow(activity, new File(root, "target"), screen);
            }
        } finally {
            server.stop();
        }
    }

    /** Answers the app's bindService calls as Android would: each manifest service, created, binds. */
    private static void bindManifestServices(final Application app) throws Exception {
        final ServiceInfo[] services = app.getPackageManager()
            .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        // A package that declares no services gives a null array, which is treated as empty.
        for (final ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            // Each service is created so that onBind can return its binder, which the shadow then
            // hands to any bindService for that component.
            final Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            final ComponentName name = new ComponentName(app.getPackageName(), info.name);
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        }
    }

    /** Runs the activity until it starts another one (or the time is out), showing each new state of its screen. */
    private static Intent follow(final Activity activity, final File target, final int screen) throws Exception {
        final String name = activity.getClass().getSimpleName();
        String shown = null;
        int shot = 0;
        final long end = System.currentTimeMillis() + SCREEN_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Runs the main thread's posted work so the texts and the picture show the screen's
            // latest state.
            shadowOf(Looper.getMainLooper()).idle();
            final String texts = String.join(" | ", visibleTexts(activity.getWindow().getDecorView(), new ArrayList<>()));
            // Only a change in the joined texts triggers a log line and a new PNG, and shot counts
            // them per screen: start-2-HomeActivity-3.png is the third state of the second screen.
            if (!texts.equals(shown)) {
                shown = texts;
                System.out.println("[" + name + "] " + texts);
                png(activity, new File(target, "start-" + screen + "-" + name + "-" + (++shot) + ".png"));
            }
            // The started intents are recorded on the application's shadow, and
            // getNextStartedActivity takes one off, so each is returned once.
            final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Lets background work progress between polls, so the 120-second limit spans about a
            // thousand rounds at most.
            Thread.sleep(100);
        }
        return null;
    }

    private static List<String> visibleTexts(final View view, final List<String> texts) {
        // Only shown, non-empty TextViews count, and the walk is depth-first, so texts come in
        // view-tree order with parents before their children.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void png(final Activity activity, final File file) throws Exception {
        final View view = activity.getWindow().getDecorView();
        // Both sizes are clamped to at least 1 because createBitmap rejects zero, as for a view
        // that has not been laid out.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ if needed before the file is opened for writing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The repository's root (the build runs in build/app). */
    private static File root() {
        // Checks the working directory first, then each parent in turn, until one holds the
        // stubs/api-server folder.
        File dir = new File("").getAbsoluteFile();
        while (!new File(dir, "stubs/api-server").isDirectory()) {
            dir = dir.getParentFile();
        }
        return dir;
    }
}
