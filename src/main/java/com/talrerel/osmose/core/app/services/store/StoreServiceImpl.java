/*
 * Builds the quote payload for the cart's projects. The host's current setting chooses how each
 * piece of furniture is named, and the quote is flattened to a map.
 */
package com.talrerel.osmose.core.app.services.store;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.server.upload.Quote;

import java.util.List;
import java.util.Map;

/**
 * Builds the quote by furniture ids or by configuration references, as the host's setting says.
 */
public final class StoreServiceImpl implements StoreService {

    @Override
    public Map<String, Object> buildQuoteParameters(
            final List<ProjectRecapView> projects, final Optional<String> externalTokenId) {
        // Only FURNITURE_IDS selects quoting by ids. Any other value, CONFIGURATION_REFERENCE
        // included, quotes by references. An absent token is passed on as null.
        final Quote quote = ApplicationController.getSettings().getCurrentFilter() == QuoteStyle.FURNITURE_IDS
                ? Quote.quoteByIds(projects, externalTokenId.orNull())
                : Quote.quoteByReferences(projects, externalTokenId.orNull());
        return quote.toSimpleMap();
    }
}
