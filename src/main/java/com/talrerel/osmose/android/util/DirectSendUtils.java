package com.talrerel.osmose.android.util;

import android.content.Context;

import com.talrerel.osmose.android.carrion.R;

/**
 * Helper for the project direct send mode.
 */
public final class DirectSendUtils {
	
	/**
	 * Mode of project direct send.
	 */
	public enum DirectSendMode {
		// @formatter:off
		CONNECTOR,
		/**
		 * DISABLED is also the fallback for any unrecognised resource value.
		 */
		DISABLED,
		LINK,
		MAIL_ONLY,
		// @formatter:on
	}
	
	/**
	 * Cached value for current direct send mode.
	 */
	private static DirectSendMode mode;
	
	/**
	 * Indicates if direct send is enabled.
	 * 
	 * @return true if enabled.
	 */
	public static boolean isEnabled(final Context context) {
		return !getMode(context).equals(DirectSendMode.DISABLED);
	}
	
	/**
	 * The mode is resolved from resources once and cached for the process lifetime, so later calls
	 * never re-read it.
	 */
	public static DirectSendMode getMode(final Context context) {
		if (mode == null) {
			switch (ResourceUtils.getIdValue(context, R.id.project_direct_send_value)) {
				case R.id.project_direct_send_mail_only:
					mode = DirectSendMode.MAIL_ONLY;
					break;
				case R.id.project_direct_send_connector:
					mode = DirectSendMode.CONNECTOR;
					break;
				case R.id.project_direct_send_link:
					mode = DirectSendMode.LINK;
					break;
				
				default:
					mode = DirectSendMode.DISABLED;
					break;
			}
		}
		return mode;
	}
}
