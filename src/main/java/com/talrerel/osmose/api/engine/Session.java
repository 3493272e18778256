package com.talrerel.osmose.api.engine;

import com.talrerel.osmose.ar.session.ArSession;

/**
 * The AR session handed to the engine before it is created.
 */
public interface Session {
  ArSession getBridge();

  SessionState getArState();
}
