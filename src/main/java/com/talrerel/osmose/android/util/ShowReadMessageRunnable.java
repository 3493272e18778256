/*
 * A Runnable that, when run, makes the given activity show a crouton saying that read permission
 * for projects was granted. Only the layout and the text are set; the builder's default
 * persistence and duration are kept.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.carrion.R;

public final class ShowReadMessageRunnable implements Runnable {
	private final BaseActivity activity;
	
	private ShowReadMessageRunnable(final BaseActivity activity) {
		this.activity = activity;
	}
	
	public static Runnable create(final BaseActivity activity) {
		return new ShowReadMessageRunnable(activity);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Show message informing user.
		this.activity.showCrouton(new CroutonBuilder()
				.setLayout(R.layout.crouton_message)
				.setMessage(this.activity.getString(R.string.permission_granted_read_project))
				.config);
	}
}
