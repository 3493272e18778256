package com.talrerel.osmose.android.interfaces.listeners;

import com.talrerel.osmose.core.data.project.ProjectBuilder;

/**
 * Told the values typed in the project name dialog.
 */
public interface ProjectNameListener {

  void onProjectEdited( ProjectBuilder projectBuilder );
}
