package com.talrerel.osmose.android.util.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that its painter draws again on every frame of an endless back-and-forth animation (a value
 * going from 0 to 1 and back each second) while it is attached.
 */
public class TalrerelAnimatedView extends View {

	private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
	private Painter painter;
	private float value;

	public TalrerelAnimatedView(final Context context) {
		this(context, null);
	}

	public TalrerelAnimatedView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		animator.setDuration(1000L);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.addUpdateListener(AnimatedViewUpdater.of(this));
	}

	public final void setPainter(final Painter painter) {
		this.painter = painter;
		invalidate();
	}

	final void updateValue(final ValueAnimator animation) {
		value = (Float) animation.getAnimatedValue();
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		animator.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (painter != null) {
			painter.paint(canvas, getWidth(), getHeight(), value);
		}
	}

	/**
	 * Draws one frame; value runs from 0 to 1 and back.
	 */
	public interface Painter {

		void paint(Canvas canvas, int width, int height, float value);
	}

	private static Paint stroke(final int thickness) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness);
		return paint;
	}

	/**
	 * A square sight of the given size, centred, that shrinks by a fifth and grows back.
	 */
	public static final class SightPainter implements Painter {
		private final int size;
		private final Paint paint;

		public SightPainter(final int size, final int thickness) {
			this.size = size;
			paint = stroke(thickness);
		}

		@Override
		public void paint(final Canvas canvas, final int width, final int height, final float value) {
			final float half = size * (1f - value / 5f) / 2f;
			canvas.drawRect(width / 2f - half, height / 2f - half, width / 2f + half, height / 2f + half, paint);
		}
	}

	/**
	 * A chevron pointing to the left side of the view, moving a quarter of the width back and forth
	 * (a view mirrored with scaleX -1 points right).
	 */
	public static final class ArrowPainter implements Painter {
		private final Paint paint;

		public ArrowPainter(final int thickness) {
			paint = stroke(thickness);
		}

		@Override
		public void paint(final Canvas canvas, final int width, final int height, final float value) {
			final float tip = width * value / 4f + paint.getStrokeWidth();
			final float back = tip + width / 2f;
			canvas.drawLine(back, height / 4f, tip, height / 2f, paint);
			canvas.drawLine(tip, height / 2f, back, height * 3f / 4f, paint);
		}
	}
}
