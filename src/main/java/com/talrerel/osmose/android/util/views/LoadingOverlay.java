/*
 * Loading overlay state for a layout's item_loading_layout view and its caption. updateFrom posts
 * a fade-in when the adapter is empty and the overlay is not yet visible; hide posts a fade-out
 * delayed to keep at least 150 ms since the fade-in began. The posted task reads visible when it
 * runs, so it follows the latest request.
 */
package com.talrerel.osmose.android.util.views;

import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;

public final class LoadingOverlay {

	public static LoadingState create(final View view, final String text) {
		final LoadingState loading = new LoadingState(view.findViewById(R.id.item_loading_layout));
		((TextView) loading.view.findViewById(R.id.item_loading_text)).setText(text);
		return loading;
	}

	public static final class LoadingState {
		public final View view;
		public boolean visible;
		private long startTime;

		private LoadingState(final View view) {
			this.view = view;
			visible = false;
		}

		public final void updateFrom(final SelectableAdapter adapter) {
			if (adapter.isEmpty()) {
				final boolean showLoading = !visible;
				visible = true;
				if (showLoading) {
					view.post(ShowLoadingTask.of(this));
				}
			}
		}

		public final void hide() {
			final boolean hide = visible;
			visible = false;
			if (hide) {
				// Keep the loading view shown for at least 150 ms.
				final long delay =
						Math.max(0, 150 - (System.currentTimeMillis() - startTime));
				view.postDelayed(HideLoadingTask.of(this), delay);
			}
		}

		final void animateAlpha() {
			if (visible) {
				startTime = System.currentTimeMillis();
				ViewUtils.AlphaTransition.create(view, ViewUtils.AnimationType.ALPHA_IN).start();
			} else {
				ViewUtils.AlphaTransition.create(view, ViewUtils.AnimationType.ALPHA_OUT).start();
			}
		}
	}
}
