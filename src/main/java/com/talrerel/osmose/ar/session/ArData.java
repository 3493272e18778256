package com.talrerel.osmose.ar.session;

/**
 * Work handed to the engine with an AR mode change, run once the AR view is ready for it.
 */
public interface ArData
{
    void a();
}
