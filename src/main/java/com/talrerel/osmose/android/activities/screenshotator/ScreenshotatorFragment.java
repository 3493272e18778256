/*
 * Inflates the screenshotator toolbox layout and connects its seven buttons to the configuration
 * service. Each button sends its own ActionType when clicked. A nested ViewAttachment subclass
 * finds the buttons and sets their listeners in onAttach2, and drops its references in onDetach2.
 * The fragment attaches this helper to the freshly inflated view in onCreateView and detaches it
 * in onDestroyView, so the button fields only point at the view the fragment currently shows.
 */
package com.talrerel.osmose.android.activities.screenshotator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.listeners.ActionSource.ActionType;

/** The fragment drawing the screenshotator toolbox. */
public final class ScreenshotatorFragment extends BaseCatalogFragment {

  /* View. */
  private final ScreenshotatorButtons bind = new ScreenshotatorButtons();

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
  ) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    final View output = inflater.inflate(
        R.layout.fragment_visualization_screenshotator, container, false
    );
    // Binding has to follow inflation, since the helper looks up button ids inside this view.
    bind.attach(output, savedInstanceState);
    return output;
  }

  @Override
  public final void onDestroyView() {
    // Detaching before super.onDestroyView releases the button fields while the old view still
    // exists. The fragment object can outlive its view and be given a new one later.
    bind.detach();
    super.onDestroyView();
  }

  /** Construct a fresh {@link ScreenshotatorFragment}. */
  public static ScreenshotatorFragment newInstance() {
    return new ScreenshotatorFragment();
  }

  /** Binds button views and set proper click listeners. */
  static final class ScreenshotatorButtons extends ViewAttachment {

    /* Views. */
    private Button closeButton;
    private Button reportAllButton;
    private Button reportFurnitureButton;
    private Button exportBlenderButton;
    private Button exportProjectButton;
    private Button photoFurnitureButton;
    private Button photoThemesButton;

    /**
     * This is only built by the fragment's own field initializer, so there is exactly one per
     * fragment.
     */
    private ScreenshotatorButtons() {}

    @Override
    public final void onAttach2(final View views, final Bundle savedInstanceState) {
      // If the layout lacks this id, findViewById gives null and the next line throws a
      // NullPointerException.
      closeButton = (Button) views.findViewById(R.id.screenshotator_tools_close);
      // The close button uses the shared listener and sends SCREENSHOTATOR_TOOLS_OPENING. The
      // report-all button uses the other shared listener.
      closeButton.setOnClickListener(OpenToolsClickListener.getInstance());
      reportAllButton = (Button) views.findViewById(R.id.screenshotator_report_all);
      reportAllButton.setOnClickListener(ReportAllClickListener.getInstance());
      reportFurnitureButton = (Button) views.findViewById(R.id.screenshotator_report_furniture);
      // The remaining buttons use lambdas that capture nothing. The configuration service is
      // looked up at click time, not at bind time.
      reportFurnitureButton.setOnClickListener(view -> ApplicationController.getConfigurationService()
          .onAction(ActionType.SCREENSHOTATOR_REPORT_POSSIBILITIES_CURRENT));
      exportBlenderButton = (Button) views.findViewById(R.id.screenshotator_export_blender);
      exportBlenderButton.setOnClickListener(view -> ApplicationController.getConfigurationService()
          .onAction(ActionType.SCREENSHOTATOR_EXPORT_BLENDER));
      exportProjectButton = (Button) views.findViewById(R.id.screenshotator_export_project);
      exportProjectButton.setOnClickListener(view -> ApplicationController.getConfigurationService()
          .onAction(ActionType.SCREENSHOTATOR_EXPORT_JSON));
      photoFurnitureButton = (Button) views.findViewById(R.id.screenshotator_photo_furniture);
      photoFurnitureButton.setOnClickListener(view -> ApplicationController.getConfigurationService()
          .onAction(ActionType.SCREENSHOTATOR_SCREENSHOTS_FURNITURES));
      photoThemesButton = (Button) views.findViewById(R.id.screenshotator_photo_themes);
      photoThemesButton.setOnClickListener(view -> ApplicationController.getConfigurationService()
          .onAction(ActionType.SCREENSHOTATOR_SCREENSHOTS_THEMES));
    }

    @Override
    public final void onDetach2() {
      // Only this helper's references are cleared. The listeners stay set on the buttons
      // themselves.
      closeButton = null;
      reportAllButton = null;
      reportFurnitureButton = null;
      exportBlenderButton = null;
      exportProjectButton = null;
      photoFurnitureButton = null;
      photoThemesButton = null;
    }

  }

}
