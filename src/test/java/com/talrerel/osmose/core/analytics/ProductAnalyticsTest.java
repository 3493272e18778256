/*
 * Checks that ProductAnalytics turns configurator picks into tracker events. A recording tracker
 * replaces the real one, then an accessory and a shade are picked on a fixture sofa, and the
 * recorded events' source, mode, ids and name are compared. initModel on the temporary folder has
 * to run before any fixture object is built.
 */
package com.talrerel.osmose.core.analytics;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

public class ProductAnalyticsTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void configuratorPicksReachTheTracker() {
        ModelFixture.initModel(folder.getRoot());
        final List<AnalyticsTracker.AnalyticsEvent> sent = Lists.newArrayList();
        // Both send methods append to the same list, so events with and without duration are
        // counted alike and kept in call order.
        ProductAnalytics.setTracker(new AnalyticsTracker() {
            @Override public void send(AnalyticsEvent event) { sent.add(event); }
            @Override public void sendWithDuration(AnalyticsEvent event) { sent.add(event); }
        });
        final Configuration configuration = ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 1, "SOFA-1", "100"));
        final Accessory leg = ModelFixture.accessory(configuration, 60, "leg", "25");
        final Shade shade = ModelFixture.shade(configuration, 50, "fabric", "10", "1", "2");

        ProductAnalytics.trackAccessory(configuration.furniture(), leg);
        ProductAnalytics.trackShade(configuration.furniture(), shade);
        // A shade pick with no furniture sends nothing, which is why only two events are recorded.
        ProductAnalytics.trackShade(null, shade);

        assertEquals(2, sent.size());
        assertEquals("configurator", sent.get(0).source.get());
        assertEquals("accessory", sent.get(0).mode.get());
        // The furniture id 1 and the accessory id 60 given to the fixtures come back as the
        // product id and the LABEL_BIS parameter.
        assertEquals("1", sent.get(0).parameters.get(AnalyticsTracker.EventParameter.PRODUCT_ID.actionId));
        assertEquals("60", sent.get(0).parameters.get(AnalyticsTracker.EventParameter.LABEL_BIS.actionId));
        assertEquals("shade", sent.get(1).mode.get());
        // The event name comes from the fixture's data for shade 50.
        assertEquals("Velvet 50", sent.get(1).name.get());
    }
}
