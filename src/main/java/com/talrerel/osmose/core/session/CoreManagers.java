/*
 * Holds one CartManager, built at class load, and hands that same manager to every caller.
 */
package com.talrerel.osmose.core.session;

/**
 * The session's managers.
 */
public final class CoreManagers {

    private static final CartManager cartManager = new CartManager();

    private CoreManagers() {
    }

    public static CartManager getCartManager() {
        return cartManager;
    }
}
