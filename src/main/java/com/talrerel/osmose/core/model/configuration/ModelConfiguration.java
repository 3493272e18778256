package com.talrerel.osmose.core.model.configuration;

/**
 * Model settings copied from the application's settings at startup.
 */
public final class ModelConfiguration {

    /** Whether accessories are listed in recaps, carts and e-mails. */
    public static boolean displayAccessoriesInRecap;

    private ModelConfiguration() {
    }
}
