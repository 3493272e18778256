package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;

/**
 * Analytics tracking implementation. It is based on the Google library tracker, of which only one instance may be
 * created. In order to implement the API defined on the core part, this facade delegates to it.
 *
 * @see GoogleAnalyticsTracker
 */
public final class AnalyticsFacade implements AnalyticsTracker {
  /** Constructs a tracker with the underlying tracker. */
  AnalyticsFacade(final Context context) {
    // Building the facade builds the single GoogleAnalyticsTracker, so only one facade can ever
    // exist; a second one throws.
    this.googleTracker = new GoogleAnalyticsTracker(context);
  }

  /** Send screen view analytics to the implementation tracker. */
  public static void sendScreenView(AnalyticsScreen analyticsScreen) {
    // This method is static and needs the shared tracker to exist already. The screen key reaches
    // the tracker before the screen-view hit is built and sent.
    GoogleAnalyticsTracker.tracker.setScreenName(analyticsScreen.analyticsKey);
    GoogleAnalyticsTracker.tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  /* Analytics Tracker part */

  @Override
  public final void send(AnalyticsEvent event) {
    googleTracker.send(event);
  }

  @Override
  public final void sendWithDuration(AnalyticsEvent event) {
    googleTracker.sendWithDuration(event);
  }

  /** A screen view for {@link #sendScreenView(AnalyticsScreen)} to be called when we enter a screen. */
  public enum AnalyticsScreen {
    /**
     * These strings are what analytics receives, so renaming a key changes the reported screen,
     * not just the code.
     */
    ABOUT("about"),
    CAMERA("camera"),
    CART("cart"),
    CATALOG("catalog"),
    CONFIGURATOR("configurator"),
    FAVORITE("favorite"),
    HOME("home"),
    PRODUCT("product"),
    PROJECTS("projects"),
    QRCODE("qrcode"),
    SETTINGS("settings"),
    SPLASHSCREEN("splashscreen");

    /** Underlying key to be send to analytics. */
    public final String analyticsKey;

    AnalyticsScreen(final String analyticsKey) {
      this.analyticsKey = analyticsKey;
    }
  }

  /** Enumeration for send events based on application interaction. */
  public enum AnalyticsAction {
    /**
     * These keys are sent by GoogleAnalyticsTracker.sendApplicationEvent, so changing one splits
     * the reported data.
     */
    SEND_CART("sendCart"),
    START("start");

    /** Underlying event key. */
    public final String analyticsKey;

    AnalyticsAction(String analyticsKey) {
      this.analyticsKey = analyticsKey;
    }
  }

  /* Implementation details */

  /** @see GoogleAnalyticsTracker */
  private final GoogleAnalyticsTracker googleTracker;
}
