package com.talrerel.osmose.core.app.config;

import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.io.Serializable;

/**
 * How a project is loaded into the configurator: the project it loads.
 */
public class ConfigLoadOptions implements Serializable {

    public Project project;
}
