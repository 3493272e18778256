/*
 * Checks that AnalyticsFacade turns an event into a hit map sent to the static
 * GoogleAnalyticsTracker.tracker. An event with a duration becomes a timing hit, and a screen view
 * sets the tracker's screen name. The tracker field is nulled first so the facade's constructor
 * installs a new tracker. That tracker is then wrapped in a Mockito spy, so the calls still run
 * and can be verified.
 */
package com.talrerel.osmose.android.bridge;

import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFacadeTest {

    @Test
    public void eventsAndTimingsReachTheGoogleTrackerAsHits() {
        GoogleAnalyticsTracker.tracker = null;
        AnalyticsFacade facade = new AnalyticsFacade(RuntimeEnvironment.getApplication());
        GoogleAnalyticsTracker.tracker = spy(GoogleAnalyticsTracker.tracker);

        AnalyticsTracker.AnalyticsEvent event = new AnalyticsTracker.AnalyticsEvent();
        event.source = Optional.of("product");
        event.mode = Optional.of("datasheet");
        event.name = Optional.of("open");
        event.parameters.put(1, "42");
        facade.send(event);
        // The event hit carries source, mode and name under the category, action and label keys,
        // and parameter 1 under custom dimension 1.
        verify(GoogleAnalyticsTracker.tracker).send(argThat((Map<String, String> hit) ->
            "product".equals(hit.get("&ec")) && "datasheet".equals(hit.get("&ea"))
                && "open".equals(hit.get("&el")) && "42".equals(hit.get("&cd1"))));

        // With a duration set, the facade sends a timing hit: source becomes the timing category,
        // name the timing variable, and the duration 1500 the time, as text.
        event.duration = Optional.of(1500L);
        facade.sendWithDuration(event);
        verify(GoogleAnalyticsTracker.tracker).send(argThat((Map<String, String> hit) ->
            "timing".equals(hit.get("&t")) && "product".equals(hit.get("&utc"))
                && "open".equals(hit.get("&utv")) && "1500".equals(hit.get("&utt"))));

        // sendScreenView is static but reaches the same tracker, setting the lower-case screen
        // name.
        AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.CART);
        verify(GoogleAnalyticsTracker.tracker).setScreenName("cart");
    }
}
