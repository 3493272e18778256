package com.talrerel.osmose.android.util;

import android.view.View;

import com.talrerel.osmose.android.carrion.R;

/**
 * Builder for the configuration of a crouton message.
 */
public final class CroutonBuilder {
	public final CroutonConfig config = new CroutonConfig();
	
	/**
	 * Creates a builder with the default message layout and duration.
	 */
	public CroutonBuilder() {
		// Defaults: persistent, the plain message layout and 8000 ms.
		this.config.persistent = true;
		this.config.layoutId = R.layout.crouton_message;
		this.config.durationMs = 8000;
	}
	
	/**
	 * Sets the layout of message which will be displayed.
	 * @param layoutId the id of xml layout
	 * @return builder itself to be able to continue fluent configuration.
	 */
	public final CroutonBuilder setLayout(final int layoutId) {
		this.config.layoutId = layoutId;
		return this;
	}
	
	/**
	 * Set message text.
	 */
	public final CroutonBuilder setMessage(final String message) {
		this.config.message = message;
		return this;
	}
	
	/**
	 * Set a user action button, using the layout with a button.
	 */
	public final CroutonBuilder setButton(final String buttonText, final View.OnClickListener listener) {
		// This overrides any earlier setLayout, and a later setLayout drops the button layout
		// again.
		this.config.layoutId = R.layout.crouton_message_button;
		this.config.buttonText = buttonText;
		this.config.buttonListener = listener;
		
		return this;
	}
	/**
	 * Crouton configuration holder.
	 */
	public static final class CroutonConfig {
		/**
		 * Callers read these fields directly from the builder's public config.
		 */
		public int layoutId;
		public String message;
		public boolean persistent;
		public String buttonText;
		public View.OnClickListener buttonListener;
		/**
		 * Keeps -1 unless set, but the builder always sets 8000.
		 */
		public int durationMs = -1;
		
		/**
		 * Only the builder creates a config.
		 */
		private CroutonConfig() {
		}
	}
}
