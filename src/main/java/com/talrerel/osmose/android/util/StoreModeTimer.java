package com.talrerel.osmose.android.util;

import android.app.Activity;
import android.os.Handler;

import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.carrion.R;

import java.lang.ref.WeakReference;

/**
 * Helper to restart on Home page while user do not interract anymore and store mode parameter is activated.
 */
public final class StoreModeTimer {
	/**
	 * Static state, so a single timer serves every activity.
	 */
	private static final Handler handler = new Handler();
	private static final RestartTask restartTask = new RestartTask();
	private static boolean storeMode;
	private static long restartDelay;
	private static boolean paused;
	
	/**
	 * Reads the store mode parameter and, when it is enabled, schedules the return to the Home page
	 * after the configured delay.
	 *
	 * @param baseActivity activity used to navigate back to the Home page.
	 */
	public static void start(final Activity baseActivity) {
		// A change in the parameter is detected against the previous call.
		final boolean newStoreMode = AppSettings.getBooleanParameter("STORE_MODE");
		
		final boolean measureChanged = newStoreMode != storeMode;
		storeMode = newStoreMode;
		// Configured in minutes. For example, 3 gives 180000 ms.
		restartDelay = 60000L * baseActivity.getResources().getInteger(R.integer.minutes_before_store_mode_restart);
		
		RestartTask.setActivity(baseActivity);
		
		// Turning store mode off also cancels a pending restart. While it stays on, the pending
		// restart is replaced.
		if (storeMode || measureChanged) {
			handler.removeCallbacksAndMessages(null);
		}
		
		if (storeMode) {
			handler.postDelayed(restartTask, restartDelay);
		}
	}
	
	/**
	 * Remove any ongoing runnable.
	 */
	public static void stop() {
		// Removes every pending callback on the shared handler.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Replace any ongoing runnable by a fresh new one when store mode is enabled.
	 */
	public static void restart() {
		if (storeMode) {
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(restartTask, restartDelay);
		}
	}
	
	public static void pause() {
		// While paused, the timer keeps running but its task does nothing when it fires.
		paused = true;
	}
	
	public static void resume() {
		paused = false;
	}
	
	/**
	 * Holder of information for restart, handle timeout and go back to Home page.
	 */
	private static final class RestartTask implements Runnable {
		// Activity used to navigate back to the Home page.
		
		private static WeakReference<Activity> activityRef;
		
		public static void setActivity(final Activity baseActivity) {
			activityRef = new WeakReference<>(baseActivity);
		}
		
		@Override
		public void run() {
			if (!paused) {
				final Activity activity = activityRef != null ? activityRef.get() : null;
				if (activity != null) {
					// Back to home.
					HomeActivity.start(activity, true);
				}
			}
		}
	}
}
