/*
 * Abstract Sendable that pairs a configuration with its quantity; each concrete subclass must
 * provide attributeName and reads these protected fields.
 */
package com.talrerel.osmose.core.model.objects.server.upload;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/**
 * A quoted configuration and its quantity.
 */
public abstract class ConfigurationQuote implements Sendable {

	protected final Configuration configuration;
	protected final long quantity;

	public ConfigurationQuote(final Configuration configuration, final long quantity) {
		this.configuration = configuration;
		this.quantity = quantity;
	}
}
