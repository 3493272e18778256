/*
 * Declares the cart email operations. One configuration, one project view or a list of views can
 * be sent, each run under a caller-supplied subscription registry and reported to an Action. Views
 * can also be grouped by project and rendered into an HTML body with thumbnail files.
 */
package com.talrerel.osmose.core.lifecycle.cart;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface CartHelper {
  void emailConfiguration(
      SubscriptionRegistry subscriptions,
      long configurationId,
      Optional<ParametricInformation> parametricInformation,
      Action observer);

  void emailProjectView(
      SubscriptionRegistry subscriptions,
      Action observer,
      Consumer<Throwable> errorHandler,
      ProjectRecapView view);

  void emailCart(
      SubscriptionRegistry subscriptions,
      Action observer,
      Consumer<Throwable> errorHandler,
      List<ProjectRecapView> views,
      Optional<Project> project,
      boolean buildHtmlOnly);

  List<RecapViewsByProject> groupByProject(Collection<ProjectRecapView> views);

  EmailContent buildEmail(Collection<ProjectRecapView> views, Optional<String> message);

  /**
   * Result of buildEmail: the rendered HTML body and the thumbnail files collected for it, held
   * exactly as given to the constructor.
   */
  final class EmailContent {
    public final String html;
    public final Collection<File> thumbs;

    public EmailContent(String html, Collection<File> thumbs) {
      this.html = html;
      this.thumbs = thumbs;
    }
  }
}
