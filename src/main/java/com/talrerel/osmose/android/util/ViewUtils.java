package com.talrerel.osmose.android.util;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.talrerel.osmose.android.styles.StyleableIds;
import com.talrerel.osmose.android.util.views.TintableInput;
import com.talrerel.osmose.android.util.views.ViewAttachment;

/**
 * View helpers: keyboard, layout callbacks, tinting and the alpha transitions of the screens.
 */
public final class ViewUtils {

	private ViewUtils() {
	}

	public static void hideKeyboard(final View view) {
		if (view == null) {
			return;
		}
		final InputMethodManager manager =
				(InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Runs the action once, after the view's next layout.
	 */
	public static void whenLaidOut(final View view, final Runnable action) {
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, final int left, final int top, final int right,
					final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
				v.removeOnLayoutChangeListener(this);
				action.run();
			}
		});
	}

	/**
	 * Returns the drawable tinted with the given list, or the drawable itself without a tint. Mutated
	 * first when asked, so a drawable shared with other views keeps its colours.
	 */
	public static Drawable tintDrawable(final Drawable drawable, final ColorStateList tint, final boolean mutate) {
		if (drawable == null || tint == null) {
			return drawable;
		}
		final Drawable wrapped = DrawableCompat.wrap(mutate ? drawable.mutate() : drawable);
		DrawableCompat.setTintList(wrapped, tint);
		return wrapped;
	}

	public static void setBackground(final View view, final Drawable background) {
		view.setBackground(background);
	}

	/**
	 * Sets the background again, so the view's setBackground applies its current tint.
	 */
	public static void tintBackground(final View view, final Drawable background) {
		view.setBackground(background);
	}

	/**
	 * Gives the view a background with rounded corners, filled or outlined, in the view's tint; a
	 * flag keeps the corners of that side square (a button against its neighbour).
	 */
	public static void applyRoundedBackground(final View view, final int radius, final boolean fill,
			final boolean squareStart, final boolean squareEnd, final boolean squareBottom) {
		final float start = squareStart ? 0f : radius;
		final float end = squareEnd ? 0f : radius;
		final float bottomStart = squareBottom ? 0f : start;
		final float bottomEnd = squareBottom ? 0f : end;
		final GradientDrawable background = new GradientDrawable();
		background.setCornerRadii(new float[] {start, start, end, end, bottomEnd, bottomEnd, bottomStart, bottomStart});
		if (fill) {
			background.setColor(Color.WHITE);
		} else {
			background.setColor(Color.TRANSPARENT);
			background.setStroke(Math.max(1, radius / 8), Color.WHITE);
		}
		tintBackground(view, background);
	}

	public static boolean isTintEnabled(final View view) {
		return view.isEnabled();
	}

	/**
	 * Left, top, right and bottom drawables of the text view.
	 */
	public static Drawable[] getCompoundDrawables(final TextView view) {
		return view.getCompoundDrawables();
	}

	/**
	 * Applies the tints a layout sets on the input (StyleableIds.TintableInput: drawable tint,
	 * background tint, top colour).
	 */
	public static void applyTintAttributes(final TintableInput input, final AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		final TypedArray a = ((View) input).getContext().obtainStyledAttributes(attrs, StyleableIds.TintableInput);
		if (a.hasValue(0)) {
			input.setDrawableTint(a.getColorStateList(0));
		}
		if (a.hasValue(1)) {
			input.setBackgroundTint(a.getColorStateList(1));
		}
		if (a.hasValue(2)) {
			input.setTopColor(a.getColorStateList(2));
		}
		a.recycle();
	}

	/**
	 * ALPHA_IN and ALPHA_OUT fade; FROM_SIDE_VERTICAL slides in from below while fading in,
	 * TO_THE_BOTTOM slides out downwards while fading out.
	 */
	public enum AnimationType {
		ALPHA_IN, ALPHA_OUT, FROM_SIDE_VERTICAL, TO_THE_BOTTOM, TO_THE_TOP, EXPAND_WIDTH, EXPAND_WIDTH_NO_CONTENT,
		COLLAPSE_WIDTH
	}

	/**
	 * Fades the text view out, sets its text and fades it back in; an unchanged text is left as it is.
	 */
	public static void setTextAnimated(final TextView view, final CharSequence text) {
		if (text.toString().equals(view.getText().toString())) {
			return;
		}
		view.animate().cancel();
		view.animate().alpha(0f).setDuration(100L).withEndAction(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
				view.animate().alpha(1f).setDuration(100L).start();
			}
		}).start();
	}

	/**
	 * Scrolls the list to the position while its views are attached, then runs the action (if any).
	 */
	public static void scrollToPosition(final ViewAttachment attachment, final RecyclerView list, final int position,
			final Runnable then) {
		if (attachment.attached) {
			list.scrollToPosition(position);
			if (then != null) {
				then.run();
			}
		}
	}

	/**
	 * Width and height of the view, or of its parent while the view is not laid out.
	 */
	public static int[] getSize(final View view, final View parent) {
		final View measured = view.getWidth() > 0 || parent == null ? view : parent;
		return new int[] {measured.getWidth(), measured.getHeight()};
	}

	/**
	 * Fades the view in.
	 */
	public static void reveal(final View view) {
		AlphaTransition.create(view, AnimationType.ALPHA_IN).start();
	}

	/**
	 * Direction of a screen change: FORWARD after a push, BACKWARD after a pop (0: none).
	 */
	public static final class Transition {
		public static final int FORWARD = 1;
		public static final int BACKWARD = 2;

		private Transition() {
		}
	}

	/**
	 * INSTANT jumps to the end state, ANIMATE fades.
	 */
	public enum AnimationCallback {
		INSTANT, ANIMATE
	}

	/**
	 * Fades a view in (made visible first) or out (gone at the end).
	 */
	public static final class AlphaTransition {
		public AnimationCallback callback = AnimationCallback.ANIMATE;
		public long duration = 200L;
		/**
		 * Run once the transition has ended.
		 */
		public Runnable endAction;
		/**
		 * Keeps the view's end state (visible at alpha 0) instead of hiding it at the end of a fade
		 * out.
		 */
		public boolean fillAfter;
		/**
		 * Milliseconds before the transition starts.
		 */
		public long delay;
		/**
		 * The pace of the transition, the default one when null.
		 */
		public TimeInterpolator interpolator;
		/**
		 * A fade out takes the view out of the layout at its end, even with fillAfter.
		 */
		public boolean removed;
		private final View view;
		private final AnimationType type;

		private AlphaTransition(final View view, final AnimationType type) {
			this.view = view;
			this.type = type;
		}

		public static AlphaTransition create(final View view, final AnimationType type) {
			return new AlphaTransition(view, type);
		}

		public void start() {
			final boolean in = type == AnimationType.ALPHA_IN || type == AnimationType.FROM_SIDE_VERTICAL
					|| type == AnimationType.EXPAND_WIDTH || type == AnimationType.EXPAND_WIDTH_NO_CONTENT;
			final boolean vertical = type == AnimationType.FROM_SIDE_VERTICAL || type == AnimationType.TO_THE_BOTTOM
					|| type == AnimationType.TO_THE_TOP;
			final float offset = !vertical ? 0f
					: type == AnimationType.TO_THE_TOP ? -Math.max(view.getHeight(), 1) : Math.max(view.getHeight(), 1);
			view.animate().cancel();
			if (in) {
				view.setVisibility(View.VISIBLE);
			}
			if (callback == AnimationCallback.INSTANT) {
				view.setAlpha(in ? 1f : 0f);
				view.setTranslationY(in ? 0f : offset);
				if (!in && (!fillAfter || removed)) {
					view.setVisibility(View.GONE);
				}
				if (endAction != null) {
					endAction.run();
				}
			} else {
				if (in && vertical) {
					view.setTranslationY(offset);
				}
				view.animate().setInterpolator(interpolator != null ? interpolator : new AccelerateDecelerateInterpolator());
				view.animate().alpha(in ? 1f : 0f).translationY(in ? 0f : offset).setDuration(duration).setStartDelay(delay)
						.withEndAction(new Runnable() {
					@Override
					public void run() {
						if (!in && (!fillAfter || removed)) {
							view.setVisibility(View.GONE);
						}
						if (endAction != null) {
							endAction.run();
						}
					}
				}).start();
			}
		}
	}
}
