package com.talrerel.osmose.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Runtime permissions. Each request returns true when the permission is already held; otherwise it
 * asks for it and keeps the task, which runs once the activity hands the granted result to
 * onRequestPermissionsResult.
 */
public final class PermissionUtils {

	private static final int CONFIGURATOR = 1;
	private static final int CAMERA = 2;
	private static final int WRITE_SCREENSHOT = 3;
	private static final int LOAD = 4;
	private static final int REFRESH = 5;
	private static final SparseArray<Runnable> pendingTasks = new SparseArray<>();

	private PermissionUtils() {
	}

	/**
	 * Reading the project files the configurator opens.
	 */
	public static boolean requestConfiguratorPermission(final Activity activity, final Runnable onGranted) {
		return request(activity, Manifest.permission.READ_EXTERNAL_STORAGE, CONFIGURATOR, onGranted);
	}

	public static boolean requestCameraPermission(final Activity activity, final Runnable onGranted) {
		return request(activity, Manifest.permission.CAMERA, CAMERA, onGranted);
	}

	public static boolean requestWriteScreenshotPermission(final Activity activity, final Runnable onGranted) {
		return request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_SCREENSHOT, onGranted);
	}

	/**
	 * Writing the file report of a catalog load.
	 */
	public static boolean requestLoadPermission(final Activity activity, final Runnable onGranted) {
		return request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, LOAD, onGranted);
	}

	/**
	 * Writing the project files of a catalog refresh.
	 */
	public static boolean requestRefreshPermission(final Activity activity, final Runnable onGranted) {
		return request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REFRESH, onGranted);
	}

	/**
	 * Runs the task kept for the request when its permission was granted.
	 */
	public static void onRequestPermissionsResult(final int requestCode, final int[] grantResults) {
		final Runnable task = pendingTasks.get(requestCode);
		pendingTasks.remove(requestCode);
		if (task != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			task.run();
		}
	}

	private static boolean request(final Activity activity, final String permission, final int requestCode,
			final Runnable onGranted) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		pendingTasks.put(requestCode, onGranted);
		ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
		return false;
	}
}
