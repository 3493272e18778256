package com.talrerel.osmose.visualization.gdxengine.core.exceptions;

import com.badlogic.gdx.Gdx;
import com.talrerel.common.observable.Observable;

/**
 * Engine errors that no command callback took: each one is logged and published to the
 * observers of {@link #errors}.
 */
public final class ErrorReporter {
  private static final ErrorReporter INSTANCE = new ErrorReporter();

  public final Observable<Exception> errors = new Observable<>();

  private ErrorReporter() {
  }

  public static ErrorReporter instance() {
    return INSTANCE;
  }

  public static void report(final Exception exception) {
    if (Gdx.app != null) {
      Gdx.app.error("Engine", String.valueOf(exception.getMessage()), exception);
    }
    INSTANCE.errors.set(exception);
  }
}
