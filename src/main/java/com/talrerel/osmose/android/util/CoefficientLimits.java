package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

/** The bounds of a catalog's price coefficient in the settings. */
public final class CoefficientLimits {
    public static final BigDecimal MIN_COEFFICIENT = new BigDecimal("0.01");
    public static final BigDecimal MAX_COEFFICIENT = new BigDecimal("100");

    private CoefficientLimits() {
    }
}
