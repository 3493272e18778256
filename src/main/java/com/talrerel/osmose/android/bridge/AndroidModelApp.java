/*
 * Supplies the core model layer with Android-side text, HTML formatting, project sorting, currency
 * and price values. text maps each Strings constant to localized text, mostly through the stored
 * Context and for a few accessory keys through ProjectOpener. formatText wraps text in HTML tags,
 * in the same markup style as the literal <br/> returned for NEWLINE, so assembled text is HTML
 * rather than plain text. projectSorting and correctedCurrency read stored AppSettings values, and
 * the price and ecotax methods hand off to ResourceUtils. Every value is looked up again on each
 * call; nothing is cached in this class.
 */
package com.talrerel.osmose.android.bridge;

import android.content.Context;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.android.util.ProjectSortingDefaults;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.core.model.application.ModelApp;
import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;

/**
 * Application {@link ModelApp} implementation with related text resources.
 */
final class AndroidModelApp implements ModelApp {
    /**
     * Context passed in by the caller and kept as given; every getString call and context-based
     * setting read resolves against it, so returned text follows that Context's resources and
     * configuration.
     */
    private final Context context;

    /**
     * Package-private, so only code in this package can create an instance.
     */
    AndroidModelApp(Context context) {
        this.context = context;
    }

    /**
     * Resolves the display text for id with a switch that assigns the final local exactly once per
     * branch. Because of this, the compiler rejects a case that forgets to assign, or one that
     * falls through into the next assignment. Keys not listed reach default and throw
     * IllegalArgumentException naming the constant, so any Strings constant added to the enum
     * needs a case here before it can be shown.
     */
    @Override public String text(Strings id) {
        final String string;
        switch (id) {
            case BULLET_SYMBOL:
                // Context.getString throws Resources.NotFoundException if an id is absent from the
                // installed resources, so each R.string reference here must exist in every build
                // that uses this class.
                string = context.getString(R.string.bullet_symbol);
                break;
            case CART_EMAIL_CONTACT_START:
                string = context.getString(R.string.fragment_cart_email_contact_start);
                break;
            case CART_EMAIL_CONTACT_END:
                string = context.getString(R.string.fragment_cart_email_contact_end);
                break;
            case CART_EMAIL_CONFIG_HEADER:
                string = context.getString(R.string.fragment_cart_email_content_config_header);
                break;
            case CART_EMAIL_COURTESY:
                string = context.getString(R.string.fragment_cart_email_courtesy);
                break;
            case CART_EMAIL_PARAMETRIC_TITLE:
                string = context.getString(R.string.fragment_cart_email_content_parametric_title);
                break;
            case CART_EMAIL_PARAMETRIC_DEPTH:
                string = context.getString(R.string.fragment_cart_email_content_parametric_depth);
                break;
            case CART_EMAIL_PARAMETRIC_DOOR_COUNT:
                string =
                        context.getString(R.string.fragment_cart_email_content_parametric_door_count);
                break;
            case CART_EMAIL_PARAMETRIC_HEIGHT:
                string =
                        context.getString(R.string.fragment_cart_email_content_parametric_height);
                break;
            case CART_EMAIL_PARAMETRIC_UNITS:
                string =
                        context.getString(R.string.fragment_cart_email_content_parametric_units);
                break;
            case CART_EMAIL_PARAMETRIC_WIDTH:
                string = context.getString(R.string.fragment_cart_email_content_parametric_width);
                break;
            case CART_EMAIL_PRICE_INDICATIVE:
                string = context.getString(R.string.indicative_price);
                break;
            case CART_EMAIL_PRICE_TOTAL:
                string = context.getString(R.string.fragment_cart_email_content_total_price);
                break;
            case CART_EMAIL_PRICE_WITH_ACCESSORIES:
                // This key and the accessory error keys and recap header keys below are resolved
                // by ProjectOpener.getString with its own StringKey, rather than by an R.string
                // id.
                string = ProjectOpener.getString(context, ProjectOpener.StringKey.PRICE_WITH_ACCESSORIES);
                break;
            case CART_EMAIL_QUANTITY:
                string = context.getString(R.string.fragment_cart_email_content_quantity);
                break;
            case CATALOG_DEFAULT_DIMENSION_X:
                string = context.getString(R.string.furniture_x);
                break;
            case CATALOG_DEFAULT_DIMENSION_Y:
                string = context.getString(R.string.furniture_y);
                break;
            case CATALOG_DEFAULT_DIMENSION_Z:
                string = context.getString(R.string.furniture_z);
                break;
            case CONFIGURATOR_SELECTION_MULTIPLE:
                string = context.getString(R.string.button_top_selection_multiple);
                break;
            case CONFIGURATOR_SELECTION_NONE:
                string = context.getString(R.string.button_top_selection_none);
                break;
            // Reads the money_symbol resource directly, independent of the per-catalog choice that
            // correctedCurrency makes.
            case CURRENCY_DEFAULT:
                string = context.getString(R.string.money_symbol);
                break;
            case ELLIPSIZE_SYMBOL:
                string = context.getString(R.string.ellipsize_symbol);
                break;
            case ERROR_CAPTURE_CREATION:
                string = context.getString(R.string.error_capture_creation);
                break;
            case ERROR_EXPOSURE_CORRECTION:
                string = context.getString(R.string.error_exposure_correction);
                break;
            case ERROR_GENERIC:
                string = context.getString(R.string.error_generic);
                break;
            case ERROR_MASK_CREATION:
                string = context.getString(R.string.error_mask_creation);
                break;
            case ERROR_NO_MARKER:
                string = context.getString(R.string.error_no_marker);
                break;
            // ERROR_NO_MODEL reads the same error_model resource as ERROR_ON_MODEL, so both keys
            // yield identical text.
            case ERROR_NO_MODEL:
                string = context.getString(R.string.error_model);
                break;
            case ERROR_ON_ACCESSORY:
                string = ProjectOpener.getString(context, ProjectOpener.StringKey.ERROR_ON_ACCESSORY);
                break;
            case ERROR_ON_ACCESSORY_NO_ROOM:
                string = ProjectOpener.getString(context, ProjectOpener.StringKey.ERROR_ON_ACCESSORY_NO_ROOM);
                break;
            case ERROR_ON_ELEMENT:
                string = context.getString(R.string.error_element);
                break;
            case ERROR_ON_ELEMENT_DOWNLOAD:
                string = context.getString(R.string.error_element_download);
                break;
            case ERROR_ON_MODEL:
                string = context.getString(R.string.error_model);
                break;
            case ERROR_ON_MODEL_DOWNLOAD:
                string = context.getString(R.string.error_model_download);
                break;
            case ERROR_ON_MODEL_NO_ROOM:
                string = context.getString(R.string.error_model_no_room);
                break;
            case ERROR_ON_MODEL_REMOVE:
                string = context.getString(R.string.error_model_remove);
                break;
            case ERROR_PROJECT_INVALID:
                string = context.getString(R.string.error_project_invalid);
                break;
            case ERROR_PROJECT_DELETED:
                string = context.getString(R.string.error_project_deleted);
                break;
            case ERROR_PROJECT_VERSION_NEEDS_APP_UPDATE:
                string = context.getString(R.string.error_project_version_update_app);
                break;
            case ERROR_PROJECT_VERSION_UNREADABLE:
                string = context.getString(R.string.error_project_version_unreadable);
                break;
            case ERROR_SCREENSHOT_CREATION:
                string = context.getString(R.string.error_screenshot_creation);
                break;
            case ERROR_WEB_LINK_MISSING:
                string = context.getString(R.string.web_link_missing);
                break;
            case ERROR_WHITE_PAGE_DETECTION:
                string = context.getString(R.string.error_white_page_detection);
                break;
            case FURNITURE_DIMENSION_UNIT:
                string = context.getString(R.string.furniture_dimensions_unit);
                break;
            case FURNITURE_VOLUME_UNIT:
                string = context.getString(R.string.furniture_volume_unit);
                break;
            case FURNITURE_WEIGHT_UNIT:
                string = context.getString(R.string.furniture_weight_unit);
                break;
            // An HTML line break rather than a newline character, matching the tags that
            // formatText produces, so text built from these pieces is HTML markup.
            case NEWLINE:
                string = "<br/>";
                break;
            case NO_POI_TTLE:
                string = context.getString(R.string.no_poi_title);
                break;
            case NO_POI_DESCRIPTION:
                string = context.getString(R.string.no_poi_description);
                break;
            case PART_CHOOSER_THEME_TITLE:
                string = context.getString(R.string.visualization_themechooser_title);
                break;
            case PROJECT_DEFAULT_NAME:
                string = context.getString(R.string.button_project_creation_default_name);
                break;
            case RECAP_ACCESSORY_HEADER:
                string = ProjectOpener.getString(context, ProjectOpener.StringKey.ACCESSORY_HEADER);
                break;
            case RECAP_BASE_PRICE:
                string = context.getString(R.string.fragment_cart_email_content_base_price);
                break;
            case RECAP_REFERENCE:
                string = context.getString(R.string.reference);
                break;
            case RECAP_ON:
                string = context.getString(R.string.recap_shade_part_parent);
                break;
            case RECAP_SHORT_REFERENCE:
                string = context.getString(R.string.reference_short);
                break;
            case RECAP_MULTIPLIER:
                string = context.getString(R.string.recap_item_quantity_multiplier);
                break;
            case RECAP_OPAQUE:
                string = context.getString(R.string.recap_shade_opaque);
                break;
            case RECAP_ROTATED:
                string = context.getString(R.string.recap_shade_rotated);
                break;
            case RECAP_SHADE_HEADER:
                string = context.getString(R.string.recap_shades_header);
                break;
            case RECAP_ASSEMBLY_THEME_HEADER:
                string = ProjectOpener.getString(context, ProjectOpener.StringKey.ACCESSORY_HEADER);
                break;
            case RECAP_THEME_HEADER:
                string = context.getString(R.string.recap_theme_header);
                break;
            case SCREENSHOT_OVERLAY:
                string = context.getString(R.string.screenshot_text_overlay);
                break;
            case SCREENSHOT_PROJECT_CUSTOMER:
                string = context.getString(R.string.screenshot_text_overlay_project_customer);
                break;
            case SCREENSHOT_PROJECT_LOGIN:
                string = context.getString(R.string.screenshot_text_overlay_project_login);
                break;
            case SEARCH_ITEM_ALL:
                string = context.getString(R.string.visualization_chooser_search_item_no_selection);
                break;
            case SEARCH_STRING_LABEL:
                string = context.getString(R.string.visualization_chooser_search_text);
                break;
            // Any Strings constant without a case above ends here; the enum value is included in
            // the message to show which case is missing.
            default:
                throw new IllegalArgumentException("String type not handled : " + id);
        }
        return string;
    }

    /**
     * Wraps text in an HTML tag pair chosen by type, and each email variant produces exactly the
     * same markup as its plain counterpart. Any other FormatType throws IllegalArgumentException.
     * text.length() is read before the switch, so text must be non-null. A capacity of
     * text.length() + 8 covers the longer pair, which is 3 + 4 = 7 characters, so the builder
     * never grows. For example, BOLD with "Total" gives a capacity of 13 and the 12-character
     * result "<b>Total</b>".
     */
    @Override public String formatText(FormatType type, String text) {
        final StringBuilder builder = new StringBuilder(text.length() + 8);
        switch (type) {
            case BOLD:
            case BOLD_EMAIL:
                builder.append("<b>").append(text).append("</b>");
                break;
            case ITALIC:
            case ITALIC_EMAIL:
                builder.append("<i>").append(text).append("</i>");
                break;
            default:
                throw new IllegalArgumentException("Format type not handled : " + type);
        }
        return builder.toString();
    }

    /**
     * Maps the stored PROJECT_SORTING integer to a ProjectSorting constant by ordinal, so the
     * stored number depends on the enum's declaration order and reordering the constants changes
     * what saved values mean. Any value at or beyond the number of constants falls back to
     * ProjectSortingDefaults.DEFAULT_SORTING. For example, with three constants a stored 1 returns
     * values()[1], while a stored 3 returns the default.
     */
    @Override public ProjectSorting projectSorting() {
        final int settingsSorting =
                AppSettings.getIntegerParameter(context, "PROJECT_SORTING");
        if (settingsSorting >= ProjectSorting.values().length) {
            return ProjectSortingDefaults.DEFAULT_SORTING;
        } else {
            return ProjectSorting.values()[settingsSorting];
        }
    }

    /**
     * Chooses the currency symbol for a catalog. If the boolean setting stored under that
     * catalog's currency key is on, the application-wide money symbol from AppSettings replaces
     * the catalog's own. Otherwise the catalog's safeCurrency value is returned. The catalog is
     * read to build the key before either branch runs.
     */
    @Override
    public String correctedCurrency(Catalog catalog) {
        final String currency;
        if (AppSettings.getBooleanParameter(AppSettings.getCatalogCurrencyKey(catalog))) {
            currency = AppSettings.getMoneySymbol();
        } else {
            currency = catalog.safeCurrency();
        }
        return currency;
    }

    /**
     * The coefficient, price and ecotax methods all delegate to ResourceUtils. The coefficient and
     * ecotax calls pass the stored context along, while the price formatting call receives only
     * the catalog and the value.
     */
    @Override
    public BigDecimal correctedPriceCoefficient(Catalog catalog) {
        return ResourceUtils.priceCoefficient(context, catalog);
    }

    @Override public String priceAsStringWithMoneySymbol(Catalog catalog, BigDecimal value) {
        return ResourceUtils.priceWithMoneySymbol(catalog, value);
    }

    @Override
    public String ecotaxAsStringWithMoneySymbol(Catalog catalog, BigDecimal value) {
        return ResourceUtils.ecotaxWithMoneySymbol(context, catalog, value);
    }
}
