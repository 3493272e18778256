package com.talrerel.osmose.core.app.services.store;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.util.List;
import java.util.Map;

/**
 * Builds what the cart sends to the store: the quote of the projects in the cart.
 */
public interface StoreService {

    /**
     * The quote's payload, its furniture named as the host's quote style says.
     */
    Map<String, Object> buildQuoteParameters(List<ProjectRecapView> projects, Optional<String> externalTokenId);

    /**
     * How the quote names each furniture.
     */
    enum QuoteStyle {
        CONFIGURATION_REFERENCE,
        FURNITURE_IDS
    }
}
