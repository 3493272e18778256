package com.talrerel.osmose.core.lifecycle.cart;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;

import io.reactivex.functions.Consumer;

/** Reports a failure through the application controller. */
final class ErrorLogger implements Consumer<Throwable> {
  private static final ErrorLogger INSTANCE = new ErrorLogger();

  private ErrorLogger() {}

  public static Consumer<Throwable> getInstance() {
    return INSTANCE;
  }

  @Override
  public final void accept(Throwable t) {
    // Only the report's message is forwarded; the throwable itself is not passed on.
    ApplicationController.getInstance().reportError(ErrorReport.fromThrowable(t).message);
  }
}
