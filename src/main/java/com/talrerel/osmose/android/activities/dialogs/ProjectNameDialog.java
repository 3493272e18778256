/*
 * Non-cancellable dialog that edits a Project passed in its arguments. newInstance stores
 * localized title, message and positive texts together with the project. onCreate reads the
 * project back, and configureBuilder builds one EditText per form field through ProjectFormUtils,
 * kept in fieldViews. On validation, the field contents are applied to a fresh ProjectBuilder,
 * which goes to the listener before the base validation runs.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.interfaces.listeners.ProjectNameListener;
import com.talrerel.osmose.android.ui.view.ScreenView;
import com.talrerel.osmose.android.util.ProjectFormUtils;
import com.talrerel.osmose.core.data.project.ProjectBuilder;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.Map;

/**
 * Dialog asking to select a project's name.
 */
public final class ProjectNameDialog
    extends BaseDialogFragment {

  /**
   * Filled by ProjectFormUtils.addFields in configureBuilder and read back in validate. The same
   * map ties each form field to its input view in both places.
   */
  private final Map<ProjectFormUtils.Field, EditText> fieldViews = Maps.newHashMap();
  public ProjectNameListener listener;
  private Project project;

  public static ProjectNameDialog newInstance(
      Context context,
      Project project
  ) {
    final ProjectNameDialog result = new ProjectNameDialog();
    final Bundle bundle = new Bundle();

    bundle.putBoolean("DestructiveModeKey", false);
    bundle.putString("TitleKey", context.getString(R.string.recap_project_name_dialog_title));
    bundle.putString("MessageKey", context.getString(R.string.recap_project_name_dialog_message));
    bundle.putString("PositiveTextKey", context.getString(R.string.recap_project_name_dialog_positive));
    bundle.putSerializable("PROJECT_CREATION_PROJECT_KEY", project);

    result.setArguments(bundle);
    return result;
  }

  @Override public final void onCreate(final Bundle savedInstanceState) {
    // Read from the arguments on every creation, including recreation, so the fields always start
    // from the project originally passed to newInstance.
    project = (Project) getArguments().getSerializable("PROJECT_CREATION_PROJECT_KEY");
    super.onCreate(savedInstanceState);
  }

  @Override protected final void configureBuilder(AlertDialog.Builder builder) {
    // Not cancellable, so the dialog can only be left through its own buttons.
    setCancelable(false);
    final LayoutInflater inflater = LayoutInflater.from(getActivity());
    final ViewGroup customView =
        (ViewGroup) inflater.inflate(R.layout.dialog_project_creation, null, false);

    // Fill editing fields.
    ProjectFormUtils.addFields(project, fieldViews, inflater, customView, true);

    // Runs after addFields has filled fieldViews, and receives that same map. The host activity is
    // cast to ScreenView, so an activity that doesn't implement it makes this throw
    // ClassCastException.
    ProjectFormUtils.addSubscriptionsInfo(subscriptions, this.getContext(), project, fieldViews, (ScreenView) getActivity());

    builder.setView(customView);

  }

  /**
   * Each validation builds a new ProjectBuilder from the current field contents. The listener is
   * called without a null check, so it must be set before the dialog can be validated.
   */
  @Override protected final boolean validate() {
    // Update project.
    final ProjectBuilder projectBuilder = new ProjectBuilder();
    ProjectFormUtils.updateProject(projectBuilder, project, fieldViews);
    listener.onProjectEdited(projectBuilder);
    return super.validate();
  }

  @Override public final void clearListeners() {
    super.clearListeners();
    listener = null;
  }
}
