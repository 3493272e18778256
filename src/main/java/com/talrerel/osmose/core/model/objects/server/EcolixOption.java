/*
 * Holds an optional reference and an optional BigDecimal price. The constructor stores both
 * exactly as given and the accessors return them unchanged, with no checks or defaults.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;

import java.io.Serializable;
import java.math.BigDecimal;

public class EcolixOption implements Serializable {

    private final Optional<String> reference;
    private final Optional<BigDecimal> price;

    public EcolixOption( final Optional<String> reference, final Optional<BigDecimal> price ) {
        this.reference = reference;
        this.price = price;
    }

    public Optional<String> reference() {
        return reference;
    }

    public Optional<BigDecimal> price() {
        return price;
    }
}
