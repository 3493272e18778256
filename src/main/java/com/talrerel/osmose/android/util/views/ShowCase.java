/*
 * Full-window coaching overlay on an activity's decor view: it fills an offscreen bitmap with the
 * overlay color, clears a circle around a target view, pulses a white tint inside it and draws its
 * children on top. show reuses or inflates and fades in the overlay and binds the listener and
 * close button; setTarget measures the target in screen coordinates, which drive drawing, hit
 * testing and content padding. Touches inside the target go to its topmost ancestor, those outside
 * cancel it, and every touch is consumed. Taps inside the target and close-button clicks both
 * report to OnShowCaseListener.
 */
package com.talrerel.osmose.android.util.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.styles.StyleableIds;
import com.talrerel.osmose.android.util.ViewUtils;

public class ShowCase extends RelativeLayout {

	/**
	 * Draws into bitmap; it is detached from the bitmap before that is recycled.
	 */
	private final Canvas canvas = new Canvas();
	/**
	 * Absent until the first size change and again after detachment; onDraw draws no overlay while
	 * absent.
	 */
	private Optional<Bitmap> bitmap = Optional.absent();
	/**
	 * Target bounds in screen coordinates, matched against raw touch coordinates.
	 */
	private final Rect targetRect = new Rect();
	private Paint bitmapPaint;
	private Paint lightenPaint;
	private Paint multiplyPaint;
	/**
	 * centerX, centerY and radius are package-visible so ShowCaseUpdateListener can invalidate
	 * just the circle's bounding square.
	 */
	int centerX;
	int centerY;
	int radius;
	private int radiusPadding;
	private int overlayColor;
	/**
	 * Bit flags: 1 keeps content left of the circle, 2 right, 4 above, 8 below; they may be
	 * combined.
	 */
	private int edges;
	/**
	 * True sizes the circle from the target's shorter side, false from its longer side.
	 */
	private boolean circular;
	private View target;
	/**
	 * Topmost ancestor of the target under this view's parent; touch events are forwarded to it.
	 */
	private View targetParent;
	private GestureDetector gestureDetector;
	private ObjectAnimator pulseAnimator;
	/**
	 * Package-visible for CloseButtonListener; null means taps are ignored.
	 */
	OnShowCaseListener listener;

	public ShowCase(final Context context) {
		super(context);
		initAttributes(null);
	}

	public ShowCase(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	public ShowCase(
			final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(attrs);
	}

	public static ShowCase show(
			final Activity activity,
			final int layoutId,
			final OnShowCaseListener listener) {
		final ViewGroup decorView =
				(ViewGroup) activity.getWindow().getDecorView();
		// A ShowCase with this id already in the decor view is reused without a new fade-in; only
		// its listener and close button are rebound.
		ShowCase showCase = (ShowCase) decorView.findViewById(layoutId);
		if (showCase == null) {
			try {
				// Inflated against the decor view for layout parameters but attached only by
				// addView below.
				showCase =
						(ShowCase)
								LayoutInflater.from(activity)
										.inflate(layoutId, decorView, false);
			} catch (ClassCastException e) {
				Log.e("ShowCase",
						"The inflated layout must have a ShowCase view as a root element");
				throw e;
			}
			// Starts transparent and fades in over 200 ms; the end listener removes itself from
			// the view's shared animator so later animate calls do not run it again.
			showCase.setAlpha(0f);
			decorView.addView(showCase);
			final ShowCase added = showCase;
			showCase.animate()
					.alpha(1f)
					.setDuration(200L)
					.setListener(
							new AnimatorListenerAdapter() {
								@Override
								public final void onAnimationEnd(final Animator animation) {
									added.animate().setListener(null).start();
								}
							})
					.start();
		}
		// The layout id doubles as the view id, which is what the lookup above finds on the next
		// call.
		showCase.setId(layoutId);
		showCase.listener = listener;
		final View view = showCase.findViewById(R.id.showcase_close_button);
		if (view != null) {
			view.setOnClickListener(CloseButtonListener.of(showCase));
		}
		return showCase;
	}

	@Override
	protected void onSizeChanged(
			final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		releaseBitmap();
		// Sized to the view; ARGB_8888 takes 4 bytes per pixel, so 1080 by 1920 needs about 8.3
		// MB.
		bitmap = Optional.of(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		canvas.setBitmap(bitmap.get());
		updateTargetBounds();
		applyVisibleBounds();
	}

	@Override
	protected void onDraw(final Canvas screen) {
		if (bitmap.isPresent()) {
			// The multiply pass with a fully transparent source clears the circle, then the
			// lighten pass paints it white at the pulsing alpha, at most 0x50 of 255; children
			// draw over this in super.onDraw.
			bitmap.get().eraseColor(overlayColor);
			canvas.drawCircle(centerX, centerY, radius, multiplyPaint);
			canvas.drawCircle(centerX, centerY, radius, lightenPaint);
			screen.drawBitmap(bitmap.get(), 0, 0, bitmapPaint);
		}
		super.onDraw(screen);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Touches inside the target reach it; outside it the target gets a cancel.
		if (targetParent != null) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A down outside the target is not forwarded, so the target only gets gestures
					// that start inside it.
					if (isInsideTarget(ev)) {
						targetParent.dispatchTouchEvent(ev);
					}
					break;

				default:
					if (isInsideTarget(ev)) {
						targetParent.dispatchTouchEvent(ev);
					} else {
						// Later events outside the target go to it as a cancel, and the original
						// action is put back so the gesture detector and children still see it.
						final int action = ev.getAction();
						ev.setAction(MotionEvent.ACTION_CANCEL);
						targetParent.dispatchTouchEvent(ev);
						ev.setAction(action);
					}
			}
		}
		// Each event reaches the gesture detector and child views, and returning true keeps views
		// behind the overlay from receiving it directly.
		gestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the pulse after a detach cancelled it; a running animator is left alone.
		if (pulseAnimator != null && !pulseAnimator.isStarted()) {
			pulseAnimator.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (pulseAnimator != null) {
			pulseAnimator.cancel();
		}
		releaseBitmap();
		super.onDetachedFromWindow();
	}

	private void releaseBitmap() {
		// The canvas lets go of the bitmap first so no draw can reach it once recycled.
		canvas.setBitmap(null);
		if (bitmap.isPresent()) {
			bitmap.get().recycle();
			bitmap = Optional.absent();
			System.gc();
		}
	}

	public final void dismiss(final Activity activity) {
		// Without an activity or window the overlay is left in place.
		if (activity == null || activity.getWindow() == null) {
			return;
		}
		final ViewGroup decorView =
				(ViewGroup) activity.getWindow().getDecorView();
		// Fades out over 200 ms and only then leaves the decor view; the listener is cleared so
		// later animations do not fire it.
		animate()
				.alpha(0f)
				.setDuration(200L)
				.setListener(
						new AnimatorListenerAdapter() {
							@Override
							public final void onAnimationEnd(final Animator animation) {
								decorView.removeView(ShowCase.this);
								animate().setListener(null).start();
							}
						})
				.start();
	}

	public void setTarget(final View target) {
		this.target = target;
		if (this.target != null) {
			// A target not yet laid out has zero size, so measuring waits until it is laid out.
			if (this.target.getWidth() <= 0 || this.target.getHeight() <= 0) {
				ViewUtils.whenLaidOut(this.target, ShowCaseTargetRunnable.of(this));
			} else {
				updateTargetBounds();
			}
		}
	}

	private void initAttributes(final AttributeSet attrs) {
		setFitsSystemWindows(true);
		// The overlay is painted in onDraw, which a ViewGroup skips unless will-not-draw is
		// cleared.
		setWillNotDraw(false);
		gestureDetector =
				new GestureDetector(
						getContext(),
						new GestureDetector.SimpleOnGestureListener() {
							@Override
							public final boolean onDown(final MotionEvent e) {
								return true;
							}

							@Override
							public final boolean onSingleTapUp(final MotionEvent e) {
								boolean handled = false;
								if (listener != null && isInsideTarget(e)) {
									listener.onShowCaseTap(ShowCase.this);
									handled = true;
								}
								return handled;
							}
						});
		if (attrs != null) {
			final TypedArray a =
					getContext().obtainStyledAttributes(attrs, StyleableIds.ShowCase);
			// Style indexes 0 to 3 are overlay color, edge flags, radius padding and circular;
			// without attributes each is 0 or false, so the overlay color is fully transparent.
			overlayColor = a.getColor(0, 0);
			edges = a.getInt(1, 0);
			radiusPadding = a.getDimensionPixelOffset(2, 0);
			circular = a.getBoolean(3, false);
			a.recycle();
		} else {
			overlayColor = 0;
			edges = 0;
			radiusPadding = 0;
			circular = false;
		}
		bitmapPaint = new Paint();

		lightenPaint = new Paint();
		lightenPaint.setColor(0xffffffff);
		lightenPaint.setAlpha(0);
		lightenPaint.setXfermode(
				new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
		lightenPaint.setAntiAlias(true);
		// Drives the lighten paint's alpha from 0 to 0x50 over 1000 ms and back, endlessly, so a
		// full pulse lasts 2 s; each frame invalidates the circle's area.
		final ObjectAnimator animator =
				ObjectAnimator.ofObject(
						lightenPaint,
						"alpha",
						new IntEvaluator(),
						0,
						0x50);
		animator.addUpdateListener(ShowCaseUpdateListener.of(this));
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		// Started here, before attachment; onDetachedFromWindow cancels it and onAttachedToWindow
		// starts it again.
		animator.setDuration(1000L).start();
		pulseAnimator = animator;

		multiplyPaint = new Paint();
		multiplyPaint.setColor(0xffffffff);
		multiplyPaint.setAlpha(0);
		multiplyPaint.setXfermode(
				new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		multiplyPaint.setAntiAlias(true);
	}

	final void updateTargetBounds() {
		if (target == null) {
			targetParent = null;
			return;
		}
		// Looked up again each time so forwarding follows the target's current place in the
		// hierarchy.
		targetParent = getTargetParent();
		final int[] location = new int[2];
		target.getLocationOnScreen(location);
		targetRect.set(
				location[0],
				location[1],
				location[0] + target.getWidth(),
				location[1] + target.getHeight());
		if (target != null) {
			centerX = targetRect.centerX();
			centerY = targetRect.centerY();
			// Example for a 200 by 100 target with 16 px padding: circular gives 100 / 2 + 16 =
			// 66, otherwise 200 / 2 + 16 = 116.
			if (circular) {
				radius = Math.min(targetRect.width(), targetRect.height()) / 2 + radiusPadding;
			} else {
				radius = Math.max(targetRect.width(), targetRect.height()) / 2 + radiusPadding;
			}
		}
		applyVisibleBounds();
	}

	// Topmost ancestor of the target below this view's parent.
	private View getTargetParent() {
		if (target == null) {
			return null;
		}
		View prev = target;
		ViewParent parent = target.getParent();
		// Example: target in A in B in this view's parent: prev becomes A, then B, and the loop
		// stops at the parent, returning B. prev only moves to a parent that has its own parent,
		// so the root, which may not be a View, is never returned.
		while (parent != null && parent != getParent()) {
			if (parent.getParent() != null) {
				prev = (View) parent;
			}
			parent = parent.getParent();
		}
		return prev;
	}

	private void applyVisibleBounds() {
		final Rect rect = new Rect();
		// Starts from the window's visible frame, which leaves out areas such as system bars.
		getWindowVisibleDisplayFrame(rect);
		// Each edge flag keeps the content on one side of the highlighted circle.
		if ((edges & 1) == 1) {
			// Example: flag 1 with center x 300 and radius 66 caps the right edge at 234.
			rect.right = Math.min(rect.right, targetRect.centerX() - radius);
		}
		if ((edges & 2) == 2) {
			rect.left = Math.max(rect.left, targetRect.centerX() + radius);
		}
		if ((edges & 4) == 4) {
			rect.bottom =
					Math.min(rect.bottom, targetRect.centerY() -
							radius);
		}
		if ((edges & 8) == 8) {
			rect.top = Math.max(rect.top, targetRect.centerY() + radius);
		}
		// Posted so the padding is applied after the current layout or size-change pass instead of
		// during it.
		post(ShowCasePaddingTask.of(this, rect));
	}

	private boolean isInsideTarget(final MotionEvent e) {
		// Raw coordinates are screen coordinates, the same space as targetRect.
		return targetRect.contains((int) e.getRawX(), (int) e.getRawY());
	}

	/**
	 * Called for taps inside the target and for close-button clicks.
	 */
	public interface OnShowCaseListener {

		void onShowCaseTap(ShowCase showCase);
	}
}
