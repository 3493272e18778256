package com.talrerel.osmose.core.configurator;

/** Task used when the scene is idle. */
final class IdleResetTask implements Runnable {

  /** The controller to update. */
  private final ViewStateController controller;

  /**
   * Creates a new idle reset task.
   *
   * @param controller the controller which is to be updated
   */
  private IdleResetTask(final ViewStateController controller) {
    this.controller = controller;
  }

  /**
   * Returns a new task to set the controller view state in idle mode.
   *
   * @param controller the controller to update
   * @return a ready to use task
   */
  public static Runnable create(final ViewStateController controller) {
    return new IdleResetTask(controller);
  }

  @Override
  public final void run() {
    if (controller.presenter != null) {
      // The state is checked again when the task fires. If the view left VIEW_360_OPENED or no
      // screen is shown, nothing changes.
      switch (controller.presenter.getProjectState().viewState) {
        case VIEW_360_OPENED:
          controller.setViewState(ViewStateController.ViewState.IDLE);
          break;
        default:
      }
    }
  }
}
