/*
 * Shows the catalog screen: a container for child catalog fragments, a bottom bar of back, search
 * and see-all buttons, and a collapsible search form. Arguments built by newInstance are read in
 * onAttach, where the fragment registers with the controller the host returns for its screen type,
 * and onDetach unregisters it. Views are wired in onCreateView, and once the view is laid out the
 * navigation stack either shows the argument state or the controller resets. The controller then
 * calls back through onDisplayChanged and onNavigationChanged to refresh background, title,
 * padding and buttons, using its shared view state for header height, button states, search values
 * and navigation.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.FragmentStack;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screens.ScreenCallbacks;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.ui.screens.ShowcaseListener;
import com.talrerel.osmose.android.ui.screens.catalog.CatalogBackListener;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.ui.screens.catalog.CatalogListener;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.TitleFormatter;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ShowCase;
import com.talrerel.osmose.android.util.views.TintableInput;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.FurnitureLoader;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.e.function.ActionCallback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public final class CatalogFragment extends BaseCatalogFragment implements CatalogBackListener, CatalogListener, ScreenCallbacks, ShowcaseListener {
  /**
   * Set in onAttach and nulled in onDetach, so it may only be used between those two callbacks.
   */
  ICatalogController                  controller;
  /**
   * Read from the arguments in onAttach and returned unchanged by shouldReload; false when there
   * are no arguments.
   */
  private boolean                     reloadState;
  final CatalogViews                  holder = new CatalogViews();
  /**
   * Resolved category photo URL chosen in onDisplayChanged, kept across recreation through the
   * saved instance state; null when the catalog photo or a plain colour is used instead.
   */
  private String                      backgroundUrl;
  /**
   * Navigation state passed through newInstance; it is shown after the first layout and supplies
   * the catalog whose dimension names label the search fields.
   */
  NavigationState                     catalogItem;
  /**
   * Key in the saved instance state, unlike the three keys below, which are argument keys written
   * by newInstance.
   */
  private static final String         CATALOG_BACKGROUND_KEY  = "CATALOG_BACKGROUND_KEY";
  private static final String         CATALOG_ITEM_KEY        = "CATALOG_ITEM_KEY";
  private static final String         RELOAD_STATE_KEY        = "RELOAD_STATE_KEY";
  private static final String         HOME_CATALOG_PADDING_KEY    = "HOME_CATALOG_PADDING_KEY";

  public CatalogFragment() { }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // The controller is looked up by the screen type set up by the base class, and this fragment
    // registers so the controller can call back into it.
    controller = (ICatalogController) host.getController(screenType);
    if (controller == null) throw new ClassCastException(getActivity().getLocalClassName() + " must implement CatalogController");
    controller.register(this);
    Bundle arguments = getArguments();
    if (arguments != null) {
      // Both values are read only when arguments exist; padding defaults to 0 and the child
      // fragments go into R.id.fragment_catalog_container.
      reloadState = arguments.getBoolean(RELOAD_STATE_KEY, false);
      controller.setup(arguments.getInt(HOME_CATALOG_PADDING_KEY, 0), R.id.fragment_catalog_container, displayMode, getChildFragmentManager());
    } else {
      reloadState = false;
    }
    catalogItem = (NavigationState) getArguments().getSerializable(CATALOG_ITEM_KEY);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores the background URL saved by onSaveInstanceState; on a fresh start it stays null
    // until onDisplayChanged sets it.
    if (savedInstanceState != null) backgroundUrl = savedInstanceState.getString(CATALOG_BACKGROUND_KEY);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_catalog, container, false);
    holder.attach(view, savedInstanceState);

    // The search panel gets a margin in visualization placement, or in drawer mode on a non-tablet
    // device.
    boolean visualize = !getResources().getBoolean(R.bool.is_tablet);
    boolean isDrawer = displayMode.equals(DisplayMode.DRAWER);
    boolean margin = controller.getDisplayMode() == ICatalogController.Placement.VISUALIZATION || (isDrawer && visualize);
    // The three callbacks are, in order, search, reset and close. Search acts only while views are
    // attached and the panel is expanded: it copies every SearchField value from the form into the
    // shared search filler, hides the category-children panel, then collapses the form. Reset
    // clears the filler and refills the form from it.
    holder.searchPanel = new SearchPanel(view, margin, () -> {
      if (holder.attached && holder.searchPanel.expanded) {
        controller.getViewState().searchFiller.fillFromForm(holder.searchPanel, FurnitureLoader.SearchField.values());
        host.hidePanels(new ApplicationConfig.PanelType[]{ApplicationConfig.PanelType.CATEGORY_CHILDREN});
        setSearchVisible(false, ViewUtils.AnimationCallback.ANIMATE);
      }
    }, () -> {
      controller.getViewState().searchFiller.reset();
      holder.searchPanel.fillSearch(controller.getViewState().searchFiller);
    }, () -> setSearchVisible(false, ViewUtils.AnimationCallback.ANIMATE));

    // In visualization placement the whole catalog view is narrowed to a fixed dimension.
    if (controller.getDisplayMode() == ICatalogController.Placement.VISUALIZATION) {
      view.getLayoutParams().width = getResources().getDimensionPixelOffset(R.dimen.visualization_catalog_width);
    }

    holder.buttons.getButtonView(ButtonType.BACK).setOnClickListener(clickedView -> getActivity().onBackPressed());

    // Runs after layout because the button bar height is only known then.
    ViewUtils.whenLaidOut(view, () -> {
      // The header height only grows: with a stored 120 px and a measured bar of 96 px it stays
      // 120, so the form never shrinks below a height already used.
      controller.getViewState().headerHeight = Math.max(controller.getViewState().headerHeight, holder.buttons.contentView.getHeight());
      // popToRoot is told whether this is a restore. When it returns true the argument state is
      // shown; otherwise the controller resets its state. The form is filled and sized afterwards
      // so it matches whichever state results.
      if (controller.getViewState().navigation.popToRoot(savedInstanceState != null)) {
        controller.getViewState().navigation.show(catalogItem, false);
      } else {
        controller.resetState();
      }
      holder.searchPanel.fillSearch(controller.getViewState().searchFiller);
      holder.searchPanel.setHeight(controller.getViewState().headerHeight);
    });

    return view;
  }

  @Override
  public void onDestroyView() {
    // Views are released before the base class tears down; every method that touches views checks
    // holder.attached first.
    holder.detach();
    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only the background URL is saved here; the navigation state itself is kept by the
    // controller's view state.
    outState.putString(CATALOG_BACKGROUND_KEY, backgroundUrl);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDetach() {
    // Unregisters before clearing the reference so the controller stops calling back into a
    // detached fragment.
    controller.unregister(this);
    controller = null;
    super.onDetach();
  }

  @Override
  public boolean onBackPressed() {
    return handleBack();
  }

  @Override
  public boolean handleBackPress() {
    return handleBack();
  }

  /**
   * Both back entry points share this. It returns false while no views are attached so the caller
   * handles back. An expanded panel with an active search is collapsed first and consumes the
   * press. Otherwise the shown screen (a datasheet closing its reviews or album), then the navigation stack decides.
   */
  private boolean handleBack() {
    boolean ret = false;
    if (holder.attached) {
      if (holder.searchPanel.expanded && controller.getViewState().isSearchActivated()) {
        setSearchVisible(false, ViewUtils.AnimationCallback.ANIMATE);
        ret = true;
      } else {
        final Fragment shown = getChildFragmentManager().findFragmentById(R.id.fragment_catalog_container);
        // Thanks to the short-circuit, the navigation stack goes back only when the shown child is
        // not a BaseCatalogFragment or does not consume the press itself.
        ret = shown instanceof BaseCatalogFragment && ((BaseCatalogFragment) shown).onBackPressed()
            || controller.getViewState().navigation.goBack();
      }
    }
    return ret;
  }

  @Override public boolean onShowcaseRequested(Object id) {
    boolean ret;
    // Only the two catalog showcase ids are handled here; any other id, including null, is passed
    // to the base class.
    String showcaseId = "CATALOG_SCREEN_CATEGORY_ID".equals(id) ? "CATALOG_SCREEN_CATEGORY_ID" : "CATALOG_SCREEN_FURNITURES_ID".equals(id) ? "CATALOG_SCREEN_FURNITURES_ID" : null;
    if (showcaseId != null) {
      // Dismissing the showcase also disables screen help for the same id through AppSettings.
      ShowCase showCase = ShowCase.show(getActivity(), R.layout.showcase_catalog_common, showcase -> {
        showcase.dismiss(getActivity());
        AppSettings.disableScreenHelp(showcaseId);
      });
      // The category id gets the categories text; the furnitures id gets the other string.
      String text = "CATALOG_SCREEN_CATEGORY_ID".equals(showcaseId) ?
                    getString(R.string.showcase_catalog_categories) :
                    getString(R.string.showcase_catalog_furnituress);
      ((TextView) showCase.findViewById(R.id.showcase_catalog_common_text)).setText(text);
      ret = true;
    } else {
      ret = super.onShowcaseRequested(id);
    }
    return ret;
  }

  @Override
  public boolean shouldReload() {
    return reloadState;
  }

  @Override
  public void updateTitle() {
    // The lambda maps one navigation state to its title text; the stack and NavigationStateCopy
    // are passed along to TitleFormatter with it.
    setTitle(TitleFormatter.buildTitle(
                                   getContext(),
                                   controller,
                                   controller.getViewState().navigation,
                                   state -> {
                                     String str;
                                     Optional<Category> categoryOpt = state.category;
                                     switch (state.displayMode) {
                                       case PARAMETRIC_DIMENSIONS: str = getString(R.string.catalog_parametric_dimensions_title); break;
                                       case PARAMETRIC_ITEM_COUNT: str = getString(R.string.catalog_parametric_dimensions_itemcount); break;
                                       case CATALOGS:
                                       case CATALOGS_FOR_SEARCH:
                                       case SPRINGBOARD: str = getString(R.string.home_primary_button_catalogs); break;
                                       case ALL_CHILDREN: str = getString(R.string.catalog_all_items_title); break;
                                       case COLLECTION:
                                         // A collection with a non-empty name is titled by that
                                         // name; an absent or empty name falls back to the catalog
                                         // name.
                                         str = state.collection.isPresent() && !state.collection.get().name().isEmpty() ? TitleFormatter.formatName(getContext(), state.collection.get().name(), null) : TitleFormatter.catalogName(getContext(), state.catalog);
                                         break;
                                       case DIRECT_CHILDREN:
                                         // Direct children of the main categories reuse the
                                         // catalogs label; otherwise the category name is used, or
                                         // the catalog name when no category is set.
                                         if (state.contentType == NavigationState.DisplayContent.MAIN_CATEGORIES) {
                                           str = getString(R.string.home_primary_button_catalogs);
                                         } else {
                                           str = categoryOpt.isPresent() ? TitleFormatter.categoryName(getContext(), categoryOpt.get()) : TitleFormatter.catalogName(getContext(), state.catalog);
                                         }
                                         break;
                                       case DATASHEET:
                                         // An explicit name wins; without one the configured
                                         // furniture name is formatted, and "..." is shown while
                                         // no configuration is present.
                                         if (state.name.isPresent()) {
                                           str = state.name.get();
                                         } else {
                                           Optional<Configuration> configurationOpt = state.getConfiguration();
                                           str = configurationOpt.isPresent() ? TitleFormatter.formatName(getContext(), configurationOpt.get().furniture().name(), null) : "...";
                                         }
                                         break;
                                       case SEARCH_RESULTS:
                                         str = getString(R.string.catalog_search_title);
                                         break;
                                       default:
                                         // Unsupported modes still get the catalog name as a
                                         // title, and an error report carrying the category is
                                         // sent to the host.
                                         str = TitleFormatter.catalogName(getContext(), state.catalog);
                                         host.showError(ErrorReport
                                                             .create(new IllegalArgumentException("Display mode not supported by clickable title"))
                                                             .with(categoryOpt).report);
                                     }
                                     return str;
                                   },
                                   NavigationStateCopy.instance()));
  }

  @Override
  public void showSearch() {
    // Opening the search form is ignored while no views are attached.
    if (holder.attached) setSearchVisible(true, ViewUtils.AnimationCallback.ANIMATE);
  }

  private void setSearchVisible(final boolean visible, ViewUtils.AnimationCallback callback) {
    if (holder.attached) {
      // The SEARCH button's selected state in the controller mirrors the form: selected while
      // expanded, cleared when collapsed.
      holder.searchPanel.setExpanded(visible, callback);
      if (visible) {
        controller.getViewState().buttonStates.setSelectedState(ICatalogController.ButtonType.SEARCH, true);
      } else {
        controller.getViewState().buttonStates.setSelectedState(ICatalogController.ButtonType.SEARCH, false);
      }
    }
    // The keyboard is hidden whether or not views are attached.
    ViewUtils.hideKeyboard(getActivity().getCurrentFocus());
  }

  @Override
  public void onDisplayChanged(Object stateObject, int padding) {
    NavigationState state = (NavigationState) stateObject;
    // Background precedence: the category photo for a real category (id not -1), then the
    // catalog's background photo with a non-null URL, then a plain colour. Nothing changes
    // unless the company displays catalog backgrounds.
    if (state.company != null && state.company.isDisplayCatalogBackground()) {
      // A category id of -1 does not count as a category here, so it falls through to the catalog
      // background.
      if (state.category.isPresent() && state.category.get().id() != -1L && state.category.get().photo().isPresent()
          && state.category.get().photo().get().url() != null) {
        backgroundUrl = FileCache.resolvePathOrUrl(state.category.get().photo().get().url());
      } else {
        backgroundUrl = null;
      }
      if (backgroundUrl != null) {
        CatalogBackgroundFragment.showBackgroundImage(getChildFragmentManager(), backgroundUrl, padding);
      } else {
        Optional<Photo> photo = state.catalog.getCatalogBackground();
        if (photo.isPresent() && photo.get().url() != null) {
          CatalogBackgroundFragment.showBackgroundImage(getChildFragmentManager(), FileCache.resolvePathOrUrl(photo.get().url()), padding);
        } else {
          CatalogBackgroundFragment.showBackgroundColor(getChildFragmentManager(), padding);
        }
      }
    }
    // The search form is expanded exactly when the current navigation state shows search results,
    // and collapsed for every other mode.
    setSearchVisible(controller.getViewState().navigation.current().displayMode == NavigationState.DisplayMode.SEARCH_RESULTS, ViewUtils.AnimationCallback.ANIMATE);
    ViewUtils.hideKeyboard(getActivity().getWindow().getDecorView());

    // Title and bottom padding are updated only in drawer and fullscreen placements.
    if (controller.getDisplayMode().equals(ICatalogController.Placement.DRAWER) || controller.getDisplayMode().equals(ICatalogController.Placement.FULLSCREEN)) {
      updateTitle();
      // Fullscreen placement at the navigation root, when not showing a datasheet, gets the
      // fullscreen margin; every other case ends with the default margin, because a 0 is replaced
      // by DEFAULT below. For example, a drawer placement gives 0 and then DEFAULT.
      int margin = controller.getDisplayMode().equals(ICatalogController.Placement.FULLSCREEN) && controller.getViewState().navigation.isRoot() && !controller.getViewState().navigation.current().displayMode.equals(NavigationState.DisplayMode.DATASHEET)
                   ? BaseActivity.Margins.FULLSCREEN : 0;
      margin = margin == 0 ? BaseActivity.Margins.DEFAULT : margin;
      setBottomPadding(margin);
    }
  }

  @Override
  public void onNavigationChanged(Object stateObject) {
    NavigationState state = (NavigationState) stateObject;
    if (holder.attached) {
      // Each bottom button is shown or hidden from the controller's enabled state, and its label,
      // tint or listener is set only when it is visible.
      boolean visible = controller.getViewState().buttonStates.isEnabled(ICatalogController.ButtonType.BACK);
      holder.buttons.setVisible(ButtonType.BACK, visible);
      if (visible) {
        // the state just below the current one, if any
        FragmentStack stack = controller.getViewState().navigation;
        // With three states on the stack, previous is the item at index 1; with fewer than two
        // there is none and the button becomes a close button.
        NavigationState previous = (NavigationState) (stack.items.size() < 2 ? null : stack.items.get(stack.items.size() - 2));
        Button button = (Button) holder.buttons.getButtonView(ButtonType.BACK);
        if (previous == null) {
          button.setText(getString(R.string.catalog_back_button_close));
          button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_close, 0, 0, 0);
        } else {
          button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_previous, 0, 0, 0);
          // The back label names where back leads: the catalogs label for catalog lists and main
          // categories, else the previous category name, else its catalog name.
          if (previous.contentType == NavigationState.DisplayContent.MAIN_CATEGORIES ||
              previous.contentType == NavigationState.DisplayContent.CATALOGS) {
            button.setText(getString(R.string.home_primary_button_catalogs));
          } else if (previous.category.isPresent()) {
            button.setText(TitleFormatter.categoryName(getContext(), previous.category.get()));
          } else {
            button.setText(TitleFormatter.catalogName(getContext(), previous.catalog));
          }
        }
      }
      visible = controller.getViewState().buttonStates.isEnabled(ICatalogController.ButtonType.SEARCH);
      holder.buttons.setVisible(ButtonType.SEARCH, visible);
      if (visible) {
        // The click listener captures the state passed to this call, so the controller receives
        // the state current when the buttons were last refreshed.
        holder.buttons.getButtonView(ButtonType.SEARCH).setOnClickListener(view -> controller.onSearchClicked(state));
        TintableInput button = (TintableInput) holder.buttons.getButtonView(ButtonType.SEARCH);
        // A selected SEARCH button is tinted amber and an unselected one opaque; background, top
        // colour and drawable are all tinted together.
        if (controller.getViewState().buttonStates.isSelected(ICatalogController.ButtonType.SEARCH)) {
          button.setBackgroundTint(ResourceUtils.getColor(getContext(), R.color.buttons_background_amber));
          button.setTopColor(ResourceUtils.getColor(getContext(), R.color.button_amber_top_color));
          button.setDrawableTint(ResourceUtils.getColor(getContext(), R.color.button_amber_top_color));
        } else {
          button.setBackgroundTint(ResourceUtils.getColor(getContext(), R.color.buttons_background_opaque));
          button.setTopColor(ResourceUtils.getColor(getContext(), R.color.buttons_background_opaque_top_color));
          button.setDrawableTint(ResourceUtils.getColor(getContext(), R.color.buttons_background_opaque_top_color));
        }
      }
      visible = controller.getViewState().buttonStates.isEnabled(ICatalogController.ButtonType.SEE_ALL);
      holder.buttons.setVisible(ButtonType.SEE_ALL, visible);
      if (visible) {
        holder.buttons.getButtonView(ButtonType.SEE_ALL).setOnClickListener(view -> controller.onSeeAllClicked(state));
      }
    }
  }

  public static CatalogFragment newInstance(int padding, ScreenFragment.ScreenType type, boolean reloadState, NavigationState catalogItem) {
    CatalogFragment fragment = new CatalogFragment();
    Bundle args = new Bundle();
    // Drawer screen types get the DRAWER display mode, all others NORMAL; the remaining arguments
    // are read back in onAttach.
    putArguments(args, type.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL, type);
    args.putBoolean(RELOAD_STATE_KEY, reloadState);
    args.putInt(HOME_CATALOG_PADDING_KEY, padding);
    args.putSerializable(CATALOG_ITEM_KEY, catalogItem);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Keys for this fragment's button views; the controller's own ButtonType keys its enabled and
   * selected states.
   */
  private enum ButtonType {BACK, SEARCH, SEE_ALL}

  /**
   * Holds the views found on attach; searchPanel is assigned later in onCreateView, and both
   * references are cleared on detach.
   */
  private static final class CatalogViews extends ViewAttachment {
    private SearchFormView.SearchButtonVisibility buttons;
    private SearchPanel            searchPanel;

    @Override public void onAttach2(View view, Bundle savedInstanceState) {
      Map<Enum, View> buttonsViews = Maps.newHashMap();
      buttonsViews.put(ButtonType.BACK, view.findViewById(R.id.fragment_catalog_back_button));
      buttonsViews.put(ButtonType.SEARCH, view.findViewById(R.id.fragment_catalog_search_button));
      buttonsViews.put(ButtonType.SEE_ALL, view.findViewById(R.id.fragment_catalog_all_button));
      // The button bar animates in from the side and out to the bottom, looking buttons up through
      // the map built above.
      buttons = new SearchFormView.SearchButtonVisibility(
	    view.findViewById(R.id.fragment_catalog_bottom_buttons),
		ViewUtils.AnimationType.FROM_SIDE_VERTICAL,
		ViewUtils.AnimationType.TO_THE_BOTTOM,
		buttonsViews);
    }

    @Override
    public void onDetach2() {
      buttons = null;
      searchPanel = null;
    }
  }

  /**
   * Search form fed by the furniture loader's search fields; it reads catalogItem from the
   * enclosing fragment to build dimension labels.
   */
  private final class SearchPanel extends SearchFormView.SearchFormPanel {

    private SearchPanel(
	View view,
	boolean hasMargin,
	ActionCallback onSearch,
	ActionCallback onReset,
	ActionCallback onClose
    ) {
      super(view, hasMargin, onSearch, onReset, onClose);
    }

    @Override
    protected List<List<FurnitureLoader.SearchField>> getItems() {
      // Builds four groups in a fixed order: general text fields, then width, depth and height
      // bounds. Only the fields the loader reports are added, so a group may be empty, and any
      // other field throws.
      List<List<FurnitureLoader.SearchField>> items = Lists.newArrayList();
      List<FurnitureLoader.SearchField> generalList = Lists.newArrayList();
      items.add(generalList);
      List<FurnitureLoader.SearchField> widthList = Lists.newArrayList();
      items.add(widthList);
      List<FurnitureLoader.SearchField> depthList = Lists.newArrayList();
      items.add(depthList);
      List<FurnitureLoader.SearchField> heightList = Lists.newArrayList();
      items.add(heightList);
      for (FurnitureLoader.SearchField field : CacheContext.getInstance().furnitureLoader().getSearchFields()) {
        switch (field) {
          case COLLECTION:
          case NAME:
          case PROVIDER:
          case REFERENCE:
            generalList.add(field);
            break;

          case DIMENSION_X_MIN:
          case DIMENSION_X_MAX:
            widthList.add(field);
            break;

          case DIMENSION_Y_MIN:
          case DIMENSION_Y_MAX:
            depthList.add(field);
            break;

          case DIMENSION_Z_MIN:
          case DIMENSION_Z_MAX:
            heightList.add(field);
            break;

          default: throw new IllegalArgumentException("Unsupported search field : " + field.name());
        }
      }
      return items;
    }

    @Override
    protected Enum[] getValues() {
      return FurnitureLoader.SearchField.values();
    }

    @Override
    protected int getColumnSpan(Enum furnitureField, boolean availableOnCatalog) {
      // Fields available on the catalog span two columns; the rest span one.
      return availableOnCatalog ? 2 : 1;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected String getLabel(Context context, Enum enumField) {
      String ret;
      FurnitureLoader.SearchField field = (FurnitureLoader.SearchField) enumField;
      Catalog catalog = catalogItem == null ? null : catalogItem.catalog;
      // Without a catalog item or catalog every label is empty, and the field type is not checked.
      if (catalog == null) {
        ret = "";
      } else {
        switch (field) {
          case COLLECTION:     ret = context.getString(R.string.catalog_search_collection); break;
          case NAME:           ret = context.getString(R.string.catalog_search_name); break;
          case PROVIDER:       ret = context.getString(R.string.catalog_search_provider); break;
          case REFERENCE:      ret = context.getString(R.string.catalog_search_reference); break;
          // Dimension labels replace TEXT in the min or max template with the catalog's name for
          // that axis: X for width, Y for depth, Z for height, matching the grouping in getItems.
          case DIMENSION_X_MIN: ret = getString(R.string.catalog_search_min).replaceAll("TEXT", catalog.xDimensionName()); break;
          case DIMENSION_X_MAX: ret = getString(R.string.catalog_search_max).replaceAll("TEXT", catalog.xDimensionName()); break;
          case DIMENSION_Y_MIN: ret = getString(R.string.catalog_search_min).replaceAll("TEXT", catalog.yDimensionName()); break;
          case DIMENSION_Y_MAX: ret = getString(R.string.catalog_search_max).replaceAll("TEXT", catalog.yDimensionName()); break;
          case DIMENSION_Z_MIN: ret = getString(R.string.catalog_search_min).replaceAll("TEXT", catalog.zDimensionName()); break;
          case DIMENSION_Z_MAX: ret = getString(R.string.catalog_search_max).replaceAll("TEXT", catalog.zDimensionName()); break;
          default: throw new IllegalArgumentException("Unknown search field : " + enumField);
        }
      }
      return ret;
    }

    @Override
    protected boolean isNumeric(Enum enumField) {
      return ((FurnitureLoader.SearchField) enumField).fieldType().equals(FurnitureLoader.FieldType.NUMBER);
    }

    @Override
    protected boolean isString(Enum enumField) {
      return ((FurnitureLoader.SearchField) enumField).fieldType().equals(FurnitureLoader.FieldType.STRING);
    }

    @Override
    protected void bindField(EditText view, Enum enumField, SearchFormView.SearchFieldFiller fieldFiller) {
      FurnitureLoader.SearchField field = (FurnitureLoader.SearchField) enumField;
      switch (field.fieldType()) {
        // Missing string values show as empty text.
        case STRING: view.setText(Optional.fromNullable((String) fieldFiller.stringFields().get(field)).or("")); break;
        case NUMBER:
          Optional<BigDecimal> number = Optional.fromNullable((BigDecimal) fieldFiller.numberFields().get(field));
          // Numbers are shown without exponent notation: a stored 1.2E+3 becomes "1200"; a missing
          // value shows as empty text.
          view.setText(number.isPresent() ? number.get().toPlainString() : "");
          break;
        default: throw new IllegalArgumentException("Unsupported field type : " + field.fieldType());
      }
    }
  }
}
