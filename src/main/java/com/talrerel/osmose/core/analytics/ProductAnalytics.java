/*
 * Measures how long each piece of furniture stays shown in a tracked 3D mode and reports that
 * time, and also reports accessory and shade selections. A start time is stored in a static map
 * keyed by the view mode and furniture pair. The project, removal and mode-switch methods decide
 * which pairs to start or end. endTiming removes the entry and, if more than three seconds have
 * passed, sends a duration event and then a plain event. setTracker must be called before any
 * event is sent; ApplicationController.initialize does this.
 */
package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Shade;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ProductAnalytics {

	/**
	 * An entry means a timing is running for that mode and furniture. endTiming removes it, so
	 * each start is reported at most once.
	 */
	private static final Map<Object, Long> startTimes = new HashMap<>();
	private static AnalyticsTracker tracker;

	public static void setTracker(AnalyticsTracker tracker) {
		ProductAnalytics.tracker = tracker;
	}

	/**
	 * Starts timing for all furniture of the project not yet timed in the desired 3D mode
	 * @param mode Mode we want to track
	 * @param project Project containing furniture
	 */
	public static void startProjectTracking(Mode3d mode, Project project) {
		if (project == null) return;

		Optional<AnalyticsTracker.ViewMode> trackedMode = toViewMode(mode);

		// Only AR, the freeze modes and VIEWER map to a ViewMode. Any other mode starts no timing.
		if (!trackedMode.isPresent()) return;

		for (Configuration config : project.allConfigurations()) {
			if (!config.hasFurniture())
				continue;

			// Furniture that is already timed keeps its first start time, so repeated calls, or
			// two configurations sharing one furniture, do not restart it.
			if (startTimes.containsKey(timingKey(trackedMode.get(), config.furniture()))) {
				continue;
			}

			startTiming(trackedMode.get(), config.furniture());
		}
	}

	/**
	 * Ends tracking timings for all furniture of the project
	 */
	public static void endTrackingProject(Mode3d mode, Optional<Project> project) {
		final Collection<Configuration> empty = Lists.newArrayList();
		final Optional<Project> none = Optional.absent();

		// No project gives an empty removed collection, so nothing ends. The absent remaining
		// project means every furniture of the project is ended.
		endTrackingRemoved(mode, project.isPresent() ? project.get().allConfigurations() : empty, none);
	}

	/**
	 * Ends tracking timings for given removed configuration and furniture
	 */
	public static void endTrackingRemoved(
			Mode3d mode, Collection<Configuration> removed, Optional<Project> project) {
		Collection<Configuration> remaining;
		if (project.isPresent()) {
			remaining = project.get().allConfigurations();
		} else {
			remaining = Lists.newArrayList();
		}

		// Empty removed input ends nothing.
		if (removed.isEmpty()) {
			return;
		}

		Optional<AnalyticsTracker.ViewMode> trackedMode = toViewMode(mode);

		if (!trackedMode.isPresent()) {
			return;
		}

		// With nothing remaining, each removed furniture is ended. A second configuration holding
		// the same furniture finds no start time and sends nothing.
		if (remaining.isEmpty()) {
			for (Configuration config : removed) {
				endTiming(trackedMode.get(), config.furniture());
			}
		} else {
			// Furniture still used by a remaining configuration keeps its timing. For example, if
			// removed holds A and B and remaining still holds B, only A is ended.
			final Set<Furniture> furnitures = Sets.newHashSet();
			for (Configuration configuration : removed) {
				furnitures.add(configuration.furniture());
			}
			for (Configuration configuration : remaining) {
				furnitures.remove(configuration.furniture());
			}
			for (Furniture furniture : furnitures) {
				endTiming(trackedMode.get(), furniture);
			}
		}
	}

	public static void switchMode(Mode3d oldMode, Mode3d newMode, ConfigLoadOptions opts) {
		if (opts == null) return;

		final Optional<AnalyticsTracker.ViewMode> removedMode = toViewMode(oldMode);
		final Optional<AnalyticsTracker.ViewMode> newlyAddedMode = toViewMode(newMode);
		// A restart happens only when both modes are tracked and map to different view modes.
		// FREEZE to FREEZE_WHITE_PAGE both give MODE_FREEZE, so timing continues. AR to VIEWER
		// ends the MODE_AR timings and starts the MODE_360 ones.
		if (
				removedMode.isPresent()
				&& newlyAddedMode.isPresent()
				&& removedMode.get() != newlyAddedMode.get())
		{
			// opts.project must be non-null here, because Optional.of rejects null.
			endTrackingProject(oldMode, Optional.<Project>of(opts.project));
			startProjectTracking(newMode, opts.project);
		}
	}

	private static Optional<AnalyticsTracker.ViewMode> toViewMode(Mode3d mode) {
		AnalyticsTracker.ViewMode viewMode = null;
		// mode must be non-null, because a switch on a null enum throws NullPointerException.
		switch (mode) {
			case AR: viewMode = AnalyticsTracker.ViewMode.MODE_AR; break;
			case FREEZE:
			case FREEZE_WHITE_PAGE: viewMode = AnalyticsTracker.ViewMode.MODE_FREEZE; break;
			case FREEZE_PRECOMPUTED: viewMode = AnalyticsTracker.ViewMode.MODE_FREEZE_PRECOMPUTED;
				break;
			case VIEWER: viewMode = AnalyticsTracker.ViewMode.MODE_360; break;
			default: break;
		}
		return Optional.fromNullable(viewMode);
	}

	public static void startTiming(AnalyticsTracker.ViewMode trackedMode, Furniture furniture) {
		if (furniture == null) return;

		// put overwrites any earlier start time, so a direct call restarts that pair's timing.
		// startProjectTracking checks for an existing entry before calling this.
		startTimes.put(timingKey(trackedMode, furniture), System.currentTimeMillis());
	}

	public static void endTiming(AnalyticsTracker.ViewMode trackedMode, Furniture furniture) {
		if (furniture == null) return;
		// The entry is removed before the duration is checked, so a short timing is dropped for
		// good and not reported later.
		final Long startTime = startTimes.remove(timingKey(trackedMode, furniture));
		if (startTime == null) return;
		if (furniture == null) return;

		// Time spent in this mode, in milliseconds:
		final Long ARTime = System.currentTimeMillis() - startTime;

		// 3000 ms or less sends nothing. For example, a 2500 ms view is dropped and a 3001 ms view
		// is reported.
		if (ARTime <= 3000) {
			return;
		}

		// Add as timing:
		{
			AnalyticsTracker.AnalyticsEvent event = new AnalyticsTracker.AnalyticsEvent();
			// The duration event carries the mode key in extra and is sent through
			// sendWithDuration.
			event.source = Optional.of(AnalyticsTracker.EventSource.PRODUCT.analyticsKey);
			event.extra = Optional.of(trackedMode.analyticsKey);
			event.parameters.put(
					AnalyticsTracker.EventParameter.PRODUCT_ID.actionId,
					Long.toString(furniture.id())
			);
			event.name = Optional.of(furniture.name());
			event.duration = Optional.of(ARTime);
			tracker.sendWithDuration(event);
			String category = AnalyticsCategory.FURNITURE.categoryValue;
			furnitureLabel(furniture);
			String modeKey = trackedMode.analyticsKey;
			furnitureLabel(furniture);
			furniture.name();
			ARTime.longValue();
		}
		{
			// Add as event:
			AnalyticsTracker.AnalyticsEvent event = new AnalyticsTracker.AnalyticsEvent();
			// The plain event carries the mode key in mode instead, has no duration, and is sent
			// through send.
			event.source = Optional.of(AnalyticsTracker.EventSource.PRODUCT.analyticsKey);
			event.mode = Optional.of(trackedMode.analyticsKey);
			event.parameters.put(
					AnalyticsTracker.EventParameter.PRODUCT_ID.actionId,
					Long.toString(furniture.id())
			);
			event.name = Optional.of(furniture.name());
			tracker.send(event);
			String category = AnalyticsCategory.FURNITURE.categoryValue;
			furnitureLabel(furniture);
			String modeKey = trackedMode.analyticsKey;
			furnitureLabel(furniture);
			furniture.name();
		}
	}

	private static String furnitureLabel(Furniture furniture) {
		// The label is "name (id)". For example, Sofa with id 12 gives "Sofa (12)"; a null name
		// gives " (12)"; null furniture gives "".
		return furniture != null ? label(furniture.name(), furniture.id()) : "";
	}

	private static String label(String origin, long id) {
		final StringBuilder builder = new StringBuilder(20);
		if (origin != null) {
			builder.append(origin);
		}
		builder.append(" (").append(id).append(")");
		return builder.toString();
	}

	public static void trackAccessory(Furniture furniture, Accessory accessory) {
		if (accessory != null) {
			trackFurniture(
					AnalyticsTracker.ViewMode.ACCESSORY, furniture, accessory.id(), accessory.name()
			);
		}
	}

	public static void trackShade(Furniture furniture, Shade shade) {
		if (shade != null) {
			trackFurniture(AnalyticsTracker.ViewMode.SHADE, furniture, shade.id(), shade.name());
		}
	}

	private static void trackFurniture(
			AnalyticsTracker.ViewMode viewMode, Furniture furniture, long id, String name) {
		if (furniture == null) {
			return;
		}

		{ // Add as event:
			AnalyticsTracker.AnalyticsEvent event = new AnalyticsTracker.AnalyticsEvent();
			// Selection events use the CONFIGURATOR source. PRODUCT_ID holds the furniture id and
			// LABEL_BIS holds the accessory or shade id.
			event.source = Optional.of(AnalyticsTracker.EventSource.CONFIGURATOR.analyticsKey);
			event.mode = Optional.of(viewMode.analyticsKey);
			event.name = Optional.of(name);
			event.parameters.put(
					AnalyticsTracker.EventParameter.PRODUCT_ID.actionId,
					Long.toString(furniture.id())
			);
			event.parameters.put(
					AnalyticsTracker.EventParameter.LABEL_BIS.actionId,
					Long.toString(id)
			);
			tracker.send(event);
		}

		AnalyticsCategory category = null;
		switch (viewMode) {
			case ACCESSORY: category = AnalyticsCategory.ACCESSORY; break;
			case SHADE: category = AnalyticsCategory.SHADE; break;
			default: break;
		}

		if (category == null) {
			return;
		}

		String categoryValue = category.categoryValue;
		furnitureLabel(furniture);
		label(name, id);
	}

	/**
	 * Each mode and furniture pair gets its own entry. Furniture.hashCode must stay the same while
	 * a timing runs, or endTiming will not find the start time.
	 */
	private static int timingKey(AnalyticsTracker.ViewMode viewMode, Furniture furniture) {
		return com.talrerel.osmose.core.util.Comparisons.hash(viewMode.hashCode(),
				Integer.valueOf(furniture.hashCode()));
	}

	private enum AnalyticsCategory {
		ACCESSORY("accessory"),
		SHADE("shade"),
		FURNITURE("furniture");

		private final String categoryValue;
		private AnalyticsCategory(String categoryValue) {
			this.categoryValue = categoryValue;
		}
	}
}
