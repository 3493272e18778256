/*
 * Holds twelve BigDecimal constants, a minimum and a maximum for each of six settings, and the
 * rotation and translation bounds are equal: minimum cutoff 0.001 to 999, beta 0 to 1, derivative
 * cutoff 0.001 to 99.
 */
package com.talrerel.osmose.android.util;

import java.math.BigDecimal;

/**
 * The bounds of the AR tracking filter's settings (minimum cutoff, beta and derivative cutoff of
 * its rotation and translation filters).
 */
public final class FilterLimits {
    /**
     * Built from strings so the values are exact; compare against them with compareTo, as
     * BigDecimal equals also weighs scale.
     */
    public static final BigDecimal ROTATION_MINCUTOFF_MIN = new BigDecimal("0.001");
    public static final BigDecimal ROTATION_MINCUTOFF_MAX = new BigDecimal("999");
    public static final BigDecimal ROTATION_BETA_MIN = BigDecimal.ZERO;
    public static final BigDecimal ROTATION_BETA_MAX = BigDecimal.ONE;
    public static final BigDecimal ROTATION_DCUTOFF_MIN = new BigDecimal("0.001");
    public static final BigDecimal ROTATION_DCUTOFF_MAX = new BigDecimal("99");
    public static final BigDecimal TRANSLATION_MINCUTOFF_MIN = new BigDecimal("0.001");
    public static final BigDecimal TRANSLATION_MINCUTOFF_MAX = new BigDecimal("999");
    public static final BigDecimal TRANSLATION_BETA_MIN = BigDecimal.ZERO;
    public static final BigDecimal TRANSLATION_BETA_MAX = BigDecimal.ONE;
    public static final BigDecimal TRANSLATION_DCUTOFF_MIN = new BigDecimal("0.001");
    public static final BigDecimal TRANSLATION_DCUTOFF_MAX = new BigDecimal("99");

    private FilterLimits() {
    }
}
