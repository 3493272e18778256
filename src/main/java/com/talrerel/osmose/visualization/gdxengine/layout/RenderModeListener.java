/*
 * Callbacks for render mode changes: a plain old-and-new mode notice, a variant that also carries
 * AR session data, and a reset.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.talrerel.osmose.ar.session.ArData;

public interface RenderModeListener {

    void onModeChanged(RenderState.RenderMode oldMode, RenderState.RenderMode newMode);

    void onModeChangedWithOptions(RenderState.RenderMode oldMode, RenderState.RenderMode newMode, ArData arData);

    void reset();
}
