/*
 * Declares the sink that analytics events go to, with the string keys and integer parameter ids
 * used to fill an event. An event is a mutable holder whose optional fields start absent and whose
 * parameter map starts empty, so a sender sets only the fields that apply.
 */
package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

public interface AnalyticsTracker {
	void send(AnalyticsEvent event);
	void sendWithDuration(AnalyticsEvent event);

	enum EventSource {
		APPLICATION("application"), CONFIGURATOR("configurator"), PRODUCT("product");
		public final String analyticsKey;

		EventSource(String analyticsKey) {
			this.analyticsKey = analyticsKey;
		}
	}

	enum ViewMode {
		ACCESSORY("accessory"),
		DATASHEET("datasheet"),
		MODE_360("360"),
		MODE_AR("AR"),
		MODE_FREEZE("freeze"),
		MODE_FREEZE_PRECOMPUTED("freezePrecomputed"),
		SHADE("shade");

		final String analyticsKey;

		ViewMode(String ViewMode) {
			this.analyticsKey = ViewMode;
		}
	}

	enum EventParameter {
		PRODUCT_ID(1),
		LABEL_BIS(2);

		final int actionId;

		EventParameter(int id) {
			this.actionId = id;
		}
	}

	final class AnalyticsEvent {
		/**
		 * Keyed by EventParameter.actionId, for example 1 for the product id. Values are strings,
		 * so numeric ids are converted before they are stored.
		 */
		public final Map<Integer, String> parameters = Maps.newHashMap();
		public Optional<String> mode = Optional.absent();
		public Optional<String> source = Optional.absent();
		public Optional<String> name = Optional.absent();
		public Optional<String> extra = Optional.absent();
		public Optional<Long> duration = Optional.absent();
	}
}
