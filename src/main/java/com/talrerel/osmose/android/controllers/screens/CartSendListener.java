package com.talrerel.osmose.android.controllers.screens;

import com.talrerel.osmose.android.interfaces.controllers.RecapSender;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;

import java.util.List;

/**
 * The sender screen (hosted as SENDER_IN_ACTIVITY): handed the projects to send once they are
 * loaded, from the cart or from the recap screen it sends for.
 */
public interface CartSendListener extends RecapSender {

    void onCartLoaded(List<ProjectRecapView> projectList);

    void onMailLoaded(List<ProjectRecapView> projectList, ActionCallback onSuccess, ActionCallback onError);

    void onQuoteLoaded(List<ProjectRecapView> projectList, ActionCallback onSuccess, ActionCallback onError);
}
