package com.talrerel.osmose.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.talrerel.osmose.android.carrion.R;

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
}
