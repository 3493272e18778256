package com.talrerel.osmose.android.util;

import android.content.Context;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;

import com.talrerel.osmose.android.carrion.R;

/**
 * The texts a retailer words its own way (accessories, cart), each behind a key.
 */
public final class ProjectOpener {

	/** The customizable texts. */
	public enum StringKey {
		ACCESSORY_HEADER(R.string.accessories_header),
		ERROR_ON_ACCESSORY(R.string.error_on_accessory),
		ERROR_ON_ACCESSORY_NO_ROOM(R.string.error_on_accessory_no_room),
		PRICE_WITH_ACCESSORIES(R.string.price_with_accessories),
		PHONE_AND_STORE_VALIDATION(R.string.phone_and_store_validation),
		OPEN_CART(R.string.recap_open_cart),
		ADD_TO_CART(R.string.recap_add_to_cart),
		A(R.string.button_cart),
		B(R.string.button_poic),
		C(R.string.button_cart_help),
		D(R.string.button_poic_help),
		ACCESSORIES_HELP(R.string.accessories_help),
		EMPTY_CART_TITLE(R.string.empty_cart_title),
		EMPTY_CART_MESSAGE(R.string.empty_cart_message),
		EMPTY_CART_CONFIRM(R.string.empty_cart_confirm),
		MAIL_SUBJECT(R.string.mail_subject),
		NO_ACCESSORY(R.string.no_accessory);

		final int stringRes;

		StringKey(final int stringRes) {
			this.stringRes = stringRes;
		}
	}

	private ProjectOpener() {
	}

	public static String getString(final Context context, final StringKey key) {
		return context.getString(key.stringRes);
	}

	public static String getLabel(final Context context, final StringKey key) {
		return getString(context, key);
	}

	public static String getText(final Context context, final StringKey key) {
		return getString(context, key);
	}

	/** How the cart is sent (the steps of its send process). */
	public enum CartVersion {
		CONNECTOR,
		DEFAULT,
		DIRECT,
		PROJECT
	}

	/** The cart's send version, set by the resource cart_version_value. */
	public static CartVersion getSendConfiguration(final Context context) {
		switch (ResourceUtils.getIdValue(context, R.id.cart_version_value)) {
			case R.id.cart_version_connector:
				return CartVersion.CONNECTOR;
			case R.id.cart_version_direct:
				return CartVersion.DIRECT;
			case R.id.cart_version_project:
				return CartVersion.PROJECT;
			default:
				return CartVersion.DEFAULT;
		}
	}

	/** The customizable icons. */
	public enum DrawableKey {
		CART(R.drawable.ic_cart);

		final int drawableRes;

		DrawableKey(final int drawableRes) {
			this.drawableRes = drawableRes;
		}
	}

	public static int getStringRes(final Context context, final StringKey key) {
		return key.stringRes;
	}

	public static int getDrawableRes(final Context context, final DrawableKey key) {
		return key.drawableRes;
	}

	/**
	 * Opens a furniture's project to go to the cart: its configuration, with the parametric
	 * information typed in, is loaded clean in the configurator, whose recap adds it to the cart.
	 */
	public static void open(final SubscriptionRegistry subscriptions, final Context context, final BaseActivity host,
							final long furnitureId, final Optional<ParametricInformation> information) {
		ConfiguratorHelper.loadConfigurations(furnitureId, information, subscriptions,
			configuration -> ConfiguratorLauncher.loadConfiguration(subscriptions, configuration,
				ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG, Optional.absent(),
				error -> host.showError(ErrorReport.of(error).report)),
			error -> host.showError(ErrorReport.of(error).report));
	}
}
