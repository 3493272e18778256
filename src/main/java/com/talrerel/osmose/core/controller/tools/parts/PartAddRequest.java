package com.talrerel.osmose.core.controller.tools.parts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

/**
 * A part or theme to apply to a configuration of the shown project, with what undoes it when the
 * load fails.
 */
public class PartAddRequest {

    public final Configuration configuration;

    public Optional<FurniturePart> part = Optional.absent();

    public Optional<PartChooserItem> item = Optional.absent();

    /** Run when the part cannot be loaded. */
    public Runnable[] resetActions = new Runnable[0];

    /**
     * @param instanceId the instance id of a configuration of the presenter's current project
     */
    public PartAddRequest(final ProjectPresenter presenter, final long instanceId) {
        configuration = presenter.projectState.current.configuration(instanceId).orNull();
    }
}
