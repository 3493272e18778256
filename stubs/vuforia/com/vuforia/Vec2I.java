/*
 * Stand-in for the Vuforia AR SDK (com.vuforia), which is not served: a plain device stand-in with
 * only the members the app calls. Its licence check always refuses; no licence key is kept.
 */
package com.vuforia;

/**
 * Two integers (a position or a size).
 */
public final class Vec2I
{
    final int x;
    final int y;

    public Vec2I(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
