package com.talrerel.osmose.core.controller.tools.parts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A part to take off a configuration of the shown project.
 */
public class PartRemoveRequest {

    public final Configuration configuration;

    public FurniturePart part;

    public Optional<PartChooserItem> item = Optional.absent();

    /** Compatibility targets the removal clears. */
    public List<Long> targetIds = new ArrayList<>();

    /** Whether only the linked accessories are unloaded and the part itself stays. */
    public boolean keepPart;

    /** Whether a failure is not reported. */
    public boolean silent;

    /**
     * @param instanceId the instance id of a configuration of the presenter's current project
     */
    public PartRemoveRequest(final ProjectPresenter presenter, final long instanceId) {
        configuration = presenter.projectState.current.configuration(instanceId).orNull();
    }
}
