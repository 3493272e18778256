package com.talrerel.vanishing;

/**
 * Une classe utilisée afin de se faciliter les paramètres de l'estimation des
 * points de fuite.
 * 
 */
public final class VanishConfig {
    public Params params;

    /**
     * This uses default parameter values.
     */
    public VanishConfig() {
        this(new Params());
    }

    /**
     * The instance is stored by reference, so later edits to p are seen here.
     */
    public VanishConfig(Params p) {
        params = p;
    }

    /** Les paramètres de l'estimation des points de fuite et leurs valeurs initiales. */
    public static final class Params {
        public float weight = 1;
        public float tolerance = .05f;
        public int maxIterations = 20;

        public int minLineCount = 2;
        public float inlierThreshold = .1f;
        public int minSupport = 10;
        public int sampleSize = 200;
    }
}
