package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;

import java.util.Locale;
import java.util.Map;

/** Google specific analytics tracker, hiding the Google Analytics service behind the {@link AnalyticsTracker} API. */
public final class GoogleAnalyticsTracker implements AnalyticsTracker {
  /** @see AnalyticsFacade */
  GoogleAnalyticsTracker(final Context context) {
    // The tracker is static and shared, so a second construction throws; AnalyticsFacade is the
    // only caller shown here.
    if (tracker != null) {
      throw new IllegalStateException(
        "Android analytics have already been created. You can only create one instance"
      );
    }

    final GoogleAnalytics analyticsInstance = GoogleAnalytics.getInstance(context);
    analyticsInstance.dispatchLocalHits();
    // The resource flag is passed negated, so setting is_analytics_enabled to true passes false
    // here.
    analyticsInstance.setAppOptOut(!context.getResources().getBoolean(R.bool.is_analytics_enabled));

    /* Initialize the tracker. */
    tracker = analyticsInstance.newTracker(ANALYTICS_ID);
    tracker.setAppName(context.getString(R.string.app_name));
    tracker.setAppId(context.getPackageName());
    // %d is formatted with the root locale, so the digits stay ASCII whatever the device locale
    // is.
    tracker.setAppVersion(String.format(Locale.ROOT, "%d", 112660));

    /* Enable various modules. */
    tracker.enableExceptionReporting(true);
    tracker.enableAdvertisingIdCollection(true);
    tracker.enableAutoActivityTracking(true);
    tracker.setAnonymizeIp(true);
    tracker.setUseSecure(true);
  }

  /** Send global events based on application interaction. */
  public static void sendApplicationEvent(AnalyticsFacade.AnalyticsAction analyticsAction) {
    // This method is static and reads the shared tracker, so a GoogleAnalyticsTracker must have
    // been constructed first or this throws NullPointerException.
    tracker.send(
      new HitBuilders.EventBuilder()
        .setCategory(AnalyticsTracker.EventSource.APPLICATION.analyticsKey)
        .setAction(analyticsAction.analyticsKey)
        .build()
    );
  }

  /* Analytics Tracker part */

  @Override
  public final void send(AnalyticsEvent event) {
    final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

    // Each field is put on the builder only when its own check passes; the other fields stay off
    // the hit.
    if (event.mode.isPresent()) {
      eventBuilder.setAction(event.mode.get());
    }
    if (event.source.isPresent()) {
      eventBuilder.setCategory(event.source.get());
    }
    if (event.name.isPresent()) {
      eventBuilder.setLabel(event.name.get());
    }
    if (event.duration.isPresent()) {
      eventBuilder.setValue(event.duration.get());
    }

    // Every parameter entry is copied, keyed by its integer.
    for (Map.Entry<Integer, String> entry : event.parameters.entrySet()) {
      eventBuilder.setCustomDimension(entry.getKey(), entry.getValue());
    }

    tracker.send(eventBuilder.build());
  }

  @Override
  public final void sendWithDuration(AnalyticsEvent event) {
    final HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder();

    // Unlike send, mode is not used here and extra is.
    if (event.source.isPresent()) {
      builder.setCategory(event.source.get());
    }
    if (event.name.isPresent()) {
      builder.setVariable(event.name.get());
    }
    if (event.duration.isPresent()) {
      builder.setValue(event.duration.get());
    }
    if (event.extra.isPresent()) {
      builder.setLabel(event.extra.get());
    }

    for (Map.Entry<Integer, String> entry : event.parameters.entrySet()) {
      builder.setCustomDimension(entry.getKey(), entry.getValue());
    }

    tracker.send(builder.build());
  }

  /* Implementation details */

  /** The underlying tracking mechanism that this tracker delegates. */
  static Tracker tracker;
  /** Google Analytics property identifier. */
  private static final String ANALYTICS_ID = "UA-00000000-0";
}
