package com.talrerel.osmose.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Resource helpers: colours and the fonts kept in assets/fonts.
 */
public final class ResourceUtils {

	/**
	 * Photos are decoded at three quarters of their view's size.
	 */
	public static final float DEFAULT_SIZE_MULTIPLIER = 0.75f;
	/** Shown while an image loads. */
	public static final int IMAGE_PLACEHOLDER = R.drawable.placeholder_photo;
	/**
	 * Common image request options: photos at the default size, the error placeholder when one
	 * can't be read.
	 */
	public static final RequestOptions DEFAULT_GLIDE_OPTIONS = new RequestOptions()
			.sizeMultiplier(DEFAULT_SIZE_MULTIPLIER).error(R.drawable.placeholder_photo_error);
	private static final Map<String, Typeface> typefaces = new HashMap<>();

	private ResourceUtils() {
	}

	/** @return The fraction resource as a float, 50% giving 0.5. */
	public static float getFraction(final Context context, final int fractionRes) {
		return context.getResources().getFraction(fractionRes, 1, 1);
	}

	public static int getColor(final Context context, final int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	public static Drawable getDrawable(final Context context, final int drawableRes) {
		return ContextCompat.getDrawable(context, drawableRes);
	}

	/**
	 * Shows the text of a raw resource (UTF-8) in the view.
	 */
	public static void setTextFromRawResource(final TextView view, final int rawRes) throws IOException {
		final InputStream input = view.getResources().openRawResource(rawRes);
		try {
			final ByteArrayOutputStream text = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int read = input.read(buffer); read > 0; read = input.read(buffer)) {
				text.write(buffer, 0, read);
			}
			view.setText(text.toString("UTF-8"));
		} finally {
			input.close();
		}
	}

	/**
	 * The id an id resource points at (values/ids.xml: an id item holding a reference to another id).
	 */
	public static int getIdValue(final Context context, final int idRes) {
		final TypedValue value = new TypedValue();
		context.getResources().getValue(idRes, value, false);
		return value.data;
	}

	/**
	 * The typeface of assets/fonts/name, loaded once; null when there is no such font.
	 */
	public static Typeface loadTypeface(final Context context, final AttributeSet attrs, final String name) {
		synchronized (typefaces) {
			if (!typefaces.containsKey(name)) {
				Typeface typeface;
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
				} catch (final RuntimeException e) {
					typeface = null;
				}
				typefaces.put(name, typeface);
			}
			return typefaces.get(name);
		}
	}

	public static float dpToPx(final Context context, final int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** @return The price coefficient set for the catalog in the settings (1 until one is set). */
	public static BigDecimal priceCoefficient(final Context context, final Catalog catalog) {
		return new BigDecimal(Float.toString(
				AppSettings.getFloatParameter(context, AppSettings.getPriceCoefficientKey(catalog))));
	}

	/** Sets the catalog's price coefficient in the settings; null puts back 1. */
	public static void setPriceCoefficient(final Context context, final Catalog catalog, final BigDecimal coefficient) {
		AppSettings.setFloatParameter(context, AppSettings.getPriceCoefficientKey(catalog),
				coefficient == null ? 1f : coefficient.floatValue());
	}

	/** @return The price with two decimals, followed by the catalog's currency. */
	public static String priceWithMoneySymbol(final Catalog catalog, final BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString() + " "
				+ Model.instance().correctedCurrency(catalog);
	}

	/** @return The eco-tax, written as a price. */
	public static String ecotaxWithMoneySymbol(final Context context, final Catalog catalog, final BigDecimal value) {
		return priceWithMoneySymbol(catalog, value);
	}
}
