/*
 * Builds and sends cart emails for recap views. emailConfiguration loads one configuration, wraps
 * it in a new project and passes it to emailCart. emailCart and emailProjectView hand the work to
 * the cart service on the IO scheduler and report to the caller's observer and error handler.
 * groupByProject merges similar configurations within each project. buildEmail uses that grouping
 * to render an HTML body, and it appends a price total when any configuration shows prices.
 */
package com.talrerel.osmose.core.lifecycle.cart;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.lifecycle.BaseLifecycle;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.db.capture.CartService;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class CartHelperImpl extends BaseLifecycle implements CartHelper {

  @Override
  public final void emailConfiguration(
      SubscriptionRegistry subscriptions,
      long configurationId,
      Optional<ParametricInformation> parametricInformation,
      Action observer) {
    // The same logger receives load failures and send failures, so the caller's observer is told
    // only about a successful send.
    Consumer<Throwable> errorLogger = ErrorLogger.getInstance();
    ConfiguratorHelper.loadConfigurations(
        configurationId,
        parametricInformation,
        subscriptions,
        configuration -> {
          // The loaded configuration gets a fresh Project so it can be wrapped in a
          // ProjectRecapView. The id returned by addConfiguration fetches it back, and get throws
          // if it is absent.
          final Project project = new Project();
          final long tempConfiguration = project.addConfiguration(configuration);
          // A single view, no target project, and a full send rather than HTML only.
          emailCart(
              subscriptions,
              observer,
              errorLogger,
              Lists.newArrayList(
                  new ProjectRecapView(
                      project.getConfiguration(tempConfiguration, false).get(), project)),
              Optional.absent(),
              false);
        },
        errorLogger);
  }

  @Override
  public final void emailCart(
      SubscriptionRegistry subscriptions,
      Action observer,
      Consumer<Throwable> errorHandler,
      List<ProjectRecapView> views,
      Optional<Project> project,
      boolean buildHtmlOnly) {
    final CartService cartService = CatalogServices.getCartService();
    // Grouping runs on the calling thread before the task is scheduled, so the quantity changes it
    // makes to the views happen synchronously.
    final List<RecapViewsByProject> viewsByProject = groupByProject(views);
    // The tracked task runs the cart service on the IO scheduler. emailProjectView tracks its own
    // task under this same key name.
    subscriptions.track(
        "CartHelperSubscription",
        Completable.fromAction(
                (Action)
                    () -> {
                      // An exception thrown here fails the Completable and reaches errorHandler
                      // instead of observer.
                      cartService.buildEmail(viewsByProject, project, buildHtmlOnly);
                    })
            .subscribeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            // The outcome is delivered on the application's main scheduler.
            .observeOn(ApplicationController.getSettings().getSession())
            .subscribe(observer, errorHandler));
  }

  @Override
  public final List<RecapViewsByProject> groupByProject(Collection<ProjectRecapView> views) {
    // The map is keyed by Project, so grouping depends on Project equality. The result order
    // follows hash iteration, not input order.
    final Map<Project, List<ProjectRecapView>> toBuild = Maps.newHashMap();
    for (ProjectRecapView configuration : views) {
      // For a project seen before, each stored view similar to this one gets its quantity raised
      // by one, and this view is dropped. Only when none matches is it added. For example, with
      // views A, A2 similar to A, and B of another project, the result holds A with one more in
      // quantity, and B.
      if (toBuild.containsKey(configuration.project())) {
        // Similar configurations of the same project are merged by raising the quantity
        final List<ProjectRecapView> boolSameConfig = toBuild.get(configuration.project());
        boolean isFirst = true;
        for (ProjectRecapView uniqueConfiguration : boolSameConfig) {
          if (uniqueConfiguration
              .getConfiguration()
              .isSimilarTo(configuration.getConfiguration())) {
            // The count is raised on the stored view object itself, so the caller's views change,
            // and a second call on the same list raises them again.
            uniqueConfiguration.setQuantity(uniqueConfiguration.getQuantity() + 1);
            isFirst = false;
          }
        }
        if (isFirst) {
          boolSameConfig.add(configuration);
        }
      } else {
        toBuild.put(configuration.project(), Lists.newArrayList(configuration));
      }
    }
    // Each map entry becomes one RecapViewsByProject. An empty input gives an empty list.
    final List<RecapViewsByProject> result = Lists.newArrayList();
    for (Map.Entry<Project, List<ProjectRecapView>> viewGroup : toBuild.entrySet()) {
      result.add(new RecapViewsByProject(viewGroup.getKey(), viewGroup.getValue()));
    }
    return result;
  }

  @Override
  public final void emailProjectView(
      SubscriptionRegistry subscriptions,
      Action observer,
      Consumer<Throwable> errorHandler,
      ProjectRecapView projectRecapView) {
    // Unlike emailCart, the single view goes to the cart service as is, without grouping.
    final CartService cartService = CatalogServices.getCartService();
    subscriptions.track(
        "CartHelperSubscription",
        Completable.fromAction(
                (Action)
                    () -> {
                      cartService.buildEmail(projectRecapView);
                    })
            .subscribeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            // The outcome is delivered on the application's main scheduler.
            .observeOn(ApplicationController.getSettings().getSession())
            .subscribe(observer, errorHandler));
  }

  @Override
  public final EmailContent buildEmail(Collection<ProjectRecapView> views, Optional<String> message) {
    // Initial capacity only; the builder grows as needed.
    StringBuilder email = new StringBuilder(3000);
    boolean displayPricing = false;
    boolean withContact = false;
    // An absent or empty message turns off both the contact block at the top and the courtesy line
    // at the end.
    if (message.isPresent() && !message.get().isEmpty()) {
      withContact = true;
    }
    // Numbers furniture headers across all projects in output order, starting at 1. Two furniture
    // items in separate projects are headed 1. and 2.
    int configurationNumber = 1;
    Collection<File> thumbs = Lists.newArrayList();
    // Append contact information
    if (withContact) {
      email
          .append(Model.instance().text(Strings.CART_EMAIL_CONTACT_START))
          .append(message.get())
          .append(Model.instance().text(Strings.CART_EMAIL_CONTACT_END))
          .append("<br/><br/>");
    }
    // Append information for each project
    for (RecapViewsByProject viewsProject : groupByProject(views)) {
      final Project project = viewsProject.project();
      // The project photo is collected only if the file cache already holds it. A project without
      // a cached photo adds no thumbnail.
      final Optional<File> photo = FileCache.existingFile(project.photo());
      if (photo.isPresent()) {
        thumbs.add(photo.get());
      }
      // Append recaps for each project configuration
      for (ProjectRecapView configuration : viewsProject.items()) {
        // The total is shown at the end if any configuration displays prices, even when others do
        // not.
        displayPricing =
            displayPricing || configuration.getConfiguration().displayPrice();
        // Append configuration information (items)
        for (_ConfigurationViewItem configurationViewItem : configuration.getItems()) {
          ConfigurationViewPart configurationViewPart;
          // Each item is cast to the view class matching its type. A type not listed adds nothing.
          switch (configurationViewItem.getType()) {
            case FURNITURE:
              final ConfigurationViewFurniture furnitureView =
                  (ConfigurationViewFurniture) configurationViewItem;
              email.append("<h2>").append(Model.instance().text(Strings.CART_EMAIL_CONFIG_HEADER)).append(" ");
              email.append(configurationNumber++).append(". ");
              email.append(furnitureView.name());
              email.append("</h2>");
              // The quantity line is skipped for zero or negative quantities.
              if (configuration.getQuantity() > 0) {
                email.append(Model.instance().text(Strings.CART_EMAIL_QUANTITY))
                    .append(" ")
                    .append(configuration.getQuantity())
                    .append("<br/>");
              }
              if (furnitureView.hasReference()) {
                email.append(furnitureView.reference(_ConfigurationViewItem.Usage.EMAIL));
              }
              if (furnitureView.displayPrice()) {
                email.append(furnitureView.price(_ConfigurationViewItem.Usage.EMAIL));
                // compareTo ignores BigDecimal scale, so 10.0 and 10.00 count as equal. The total
                // with accessories appears only when the configuration total differs from the
                // furniture price.
                if (furnitureView.priceAsNumber().compareTo(configuration.getConfiguration().prices().total())
                    != 0) {
                  email.append(Model.instance().text(Strings.CART_EMAIL_PRICE_WITH_ACCESSORIES))
                    .append(" ")
                    .append(configuration.getConfiguration().prices().totalAsString())
                    .append("<br/>");
                }
              }
              if (furnitureView.hasDescription()) {
                email.append(furnitureView.description(_ConfigurationViewItem.Usage.EMAIL));
                email.append("<br/>");
              }
              break;
            case SHADE:
            case ACCESSORY:
              // SHADE and ACCESSORY items share one rendering as a bulleted part line.
              configurationViewPart = (ConfigurationViewPart) configurationViewItem;
              if (configurationViewPart != null) {
                final StringBuilder partResult =
                    new StringBuilder(configurationViewPart.name(_ConfigurationViewItem.Usage.EMAIL));

                // Price
                boolean quantityOnly = true;
                // The flag stays true until an opening parenthesis is written. Price and quantity
                // give name(price&nbsp;quantity), quantity alone gives name(quantity), and neither
                // gives the bare name.
                if (configurationViewPart.displayPartPrice()) {
                  quantityOnly = false;
                  partResult.append("(").append(configurationViewPart.price(_ConfigurationViewItem.Usage.EMAIL));
                }

                // Quantity
                if (configurationViewPart.hasQuantity()) {
                  if (quantityOnly) {
                    quantityOnly = false;
                    partResult.append("(");
                  } else {
                    partResult.append("&nbsp;");
                  }
                  partResult.append(configurationViewPart.quantity(_ConfigurationViewItem.Usage.EMAIL));
                }
                // Closes the parenthesis only when price or quantity opened it.
                if (!quantityOnly) {
                  partResult.append(")");
                }

                // Reference
                if (configurationViewPart.hasReference()) {
                  partResult.append(configurationViewPart.reference(_ConfigurationViewItem.Usage.EMAIL));
                }

                // Unit details and description
                if (configurationViewPart.hasUnitDetails()) {
                  partResult.append(configurationViewPart.unitDetails(_ConfigurationViewItem.Usage.EMAIL));
                }
                if (configurationViewPart.hasDescription()) {
                  partResult.append(configurationViewPart.description(_ConfigurationViewItem.Usage.EMAIL));
                }
                // Each part becomes a bullet, a space and the part text, followed by two line
                // breaks.
                email.append(Model.instance().text(Strings.BULLET_SYMBOL))
                    .append("&nbsp;")
                    .append(partResult.toString())
                    .append("<br/>")
                    .append("<br/>");
              }
              break;
            case ACCESSORY_HEADER:
              final ConfigurationViewAccessoryHeader accessoryViewHeader =
                  (ConfigurationViewAccessoryHeader) configurationViewItem;
              email.append(accessoryViewHeader.title(_ConfigurationViewItem.Usage.EMAIL));
              break;
            case SHADE_HEADER:
              final ConfigurationViewShadeHeader header =
                  (ConfigurationViewShadeHeader) configurationViewItem;
              email.append(header.title(_ConfigurationViewItem.Usage.EMAIL));
              // The shade header total is shown only when the header allows prices for email use.
              if (header.displayPrice(_ConfigurationViewItem.Usage.EMAIL)) {
                email.append(header.totalPrice(_ConfigurationViewItem.Usage.EMAIL));
              }
              break;
            default:
              break;
          }
        }
        // A separator closes every configuration, including the last one.
        email.append("<br/>--------------------------------<br/><br/>");
      }
    }
    if (displayPricing) {
      // Total Price (all projects)
      BigDecimal totalPrice = BigDecimal.ZERO;
      // The sum runs over the original views, not the grouped ones, so a view merged away by
      // groupByProject still adds its own totalPrice.
      for (ProjectRecapView configuration : views) {
        totalPrice = totalPrice.add(configuration.totalPrice());
      }
      email.append("<b>").append(Model.instance().text(Strings.CART_EMAIL_PRICE_TOTAL)).append(" ");
      // The total is formatted with the money symbol of the current catalog.
      email
        .append(Model.instance().priceAsStringWithMoneySymbol(CacheContext.catalogs().getCatalog(false), totalPrice))
        .append("</b>")
        .append("<br/>")
        .append("<small><i>")
        .append(Model.instance().text(Strings.CART_EMAIL_PRICE_INDICATIVE))
        .append("</i></small>");
    }
    if (withContact) {
      email.append("<br/><br/>")
          .append(Model.instance().text(Strings.CART_EMAIL_COURTESY));
    }
    // Thumbs holds at most one photo per project group, in group order.
    return new EmailContent(email.toString(), thumbs);
  }
}
