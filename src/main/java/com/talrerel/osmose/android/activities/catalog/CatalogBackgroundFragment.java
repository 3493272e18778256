package com.talrerel.osmose.android.activities.catalog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.util.PhotoStyle;

/**
 * Fragment showing a background picture or color behind <i>Catalog</i> content.
 */
public final class CatalogBackgroundFragment extends BaseCatalogFragment {
  /**
   * The request options applied to the background image.
   */
  private static final RequestOptions REQUEST_OPTIONS =
      ImageUtils.toGlideScale(PhotoStyle.CENTER_CROP).sizeMultiplier(0.75f);

  /**
   * Find the existing background currently shown and replace it with a new background fragment
   * using the image from {@code imgUrl}.
   *
   * @param manager The global Support Fragment Manager.
   * @param imgUrl The image URL.
   * @param transition Slide direction, or 0 for none.
   */
  public static void showBackgroundImage(
      final FragmentManager manager, final String imgUrl, final int transition) {
    // Only one background fragment exists at a time. It is found through this tag.
    final CatalogBackgroundFragment background =
        (CatalogBackgroundFragment) manager.findFragmentByTag("CatalogFragmentBackgroundTag");

    if (imgUrl != null) {
      if (background != null) {
        final Bundle data = background.getArguments();
        final String currentImgUrl =
            data != null ? data.getString("IMAGE_PATH_KEY", null) : null;
        // The same URL as the current background does nothing, so the image is not reloaded.
        if (!imgUrl.equals(currentImgUrl)) {
          final CatalogBackgroundFragment newFragment;
          // The color alternates between background and background_darker on each swap:
          // background, then darker, then background again.
          if (background.getBackgroundColor() == R.color.background) {
            newFragment = backgroundWithImage(imgUrl, R.color.background_darker);
          } else {
            newFragment = backgroundWithImage(imgUrl, R.color.background);
          }
          // The new fragment goes into the same container under the same tag, so the next call
          // finds it.
          applyTransition(transition, manager.beginTransaction())
              .replace(
                  R.id.fragment_catalog_background_container,
                  newFragment,
                  "CatalogFragmentBackgroundTag")
              .commit();
        }
      } else {
        // No background yet, so the first one always uses the plain background color.
        final CatalogBackgroundFragment backgroundFragment =
            backgroundWithImage(imgUrl, R.color.background);
        applyTransition(transition, manager.beginTransaction())
            .add(
                R.id.fragment_catalog_background_container,
                backgroundFragment,
                "CatalogFragmentBackgroundTag")
            .commit();
      }
    } else {
      // A null URL never creates a fragment. It acts only on an existing background.
      if (background != null) {
        applyTransition(transition, manager.beginTransaction()).remove(background).commit();
      }
    }
  }

  /**
   * Find the existing background currently shown and replace it with a new background fragment,
   * using the image from {@code R.drawable.catalog_background}.
   *
   * @param manager The global Support Fragment Manager.
   * @param transition Slide direction, or 0 for none.
   */
  public static void showBackgroundColor(final FragmentManager manager, final int transition) {
    final CatalogBackgroundFragment background =
        (CatalogBackgroundFragment) manager.findFragmentByTag("CatalogFragmentBackgroundTag");

    if (background != null) {
      final Bundle data = background.getArguments();
      // Image fragments have no IMAGE_ID_KEY and read -1. -1 never equals a resource id, so an
      // image background is always swapped for the color one.
      if (R.drawable.catalog_background
          != (data != null ? data.getInt("IMAGE_ID_KEY", -1) : -1)) {
        final CatalogBackgroundFragment newFragment;
        if (background.getBackgroundColor() == R.color.background) {
          newFragment = backgroundWithColor(R.color.background_darker);
        } else {
          newFragment = backgroundWithColor(R.color.background);
        }
        applyTransition(transition, manager.beginTransaction())
            .replace(
                R.id.fragment_catalog_background_container,
                newFragment,
                "CatalogFragmentBackgroundTag")
            .commit();
      }

    } else {
      final CatalogBackgroundFragment backgroundFragment =
          backgroundWithColor(R.color.background);
      applyTransition(transition, manager.beginTransaction())
          .add(
              R.id.fragment_catalog_background_container,
              backgroundFragment,
              "CatalogFragmentBackgroundTag")
          .commit();
    }
  }

  /**
   * Utility to set the slide animations of a transaction, depending on the direction.
   *
   * @param transition Slide direction, or 0 for none.
   * @param transaction The current Fragment Transaction to customize.
   * @return The updated transaction, with transition set if necessary.
   */
  private static FragmentTransaction applyTransition(
      final int transition, final FragmentTransaction transaction) {
    final FragmentTransaction transactionWithTransition;
    // 0 means no animation. BACKWARD uses the right-side slides, and any other nonzero value uses
    // the left-side slides. The same pair also serves the pop animations.
    if (transition != 0) {
      if (transition == ViewUtils.Transition.BACKWARD) {
        transactionWithTransition =
            transaction.setCustomAnimations(
                R.anim.slide_in_right_fast,
                R.anim.slide_out_right_fast,
                R.anim.slide_in_right_fast,
                R.anim.slide_out_right_fast);
      } else {
        transactionWithTransition =
            transaction.setCustomAnimations(
                R.anim.slide_in_left_fast,
                R.anim.slide_out_left_fast,
                R.anim.slide_in_left_fast,
                R.anim.slide_out_left_fast);
      }
    } else {
      transactionWithTransition = transaction;
    }
    return transactionWithTransition;
  }

  /**
   * Initialize a new background fragment, using the image from {@code imgUrl}.
   *
   * @param imgUrl Image path.
   * @param backgroundColor The color background behind the image.
   * @return A ready to use background fragment.
   */
  private static CatalogBackgroundFragment backgroundWithImage(
      final String imgUrl, final int backgroundColor) {
    final CatalogBackgroundFragment fragment = new CatalogBackgroundFragment();
    final Bundle bundle = new Bundle();
    // A fragment holds either IMAGE_PATH_KEY or IMAGE_ID_KEY, never both. The two showBackground
    // methods compare against those keys.
    bundle.putString("IMAGE_PATH_KEY", imgUrl);
    bundle.putInt("BACKGROUND_COLOR_KEY", backgroundColor);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Initialize a new background fragment, using the input color back.
   *
   * @param backgroundColor Background color to add.
   * @return A ready to use color fragment.
   */
  private static CatalogBackgroundFragment backgroundWithColor(final int backgroundColor) {
    final CatalogBackgroundFragment fragment = new CatalogBackgroundFragment();
    final Bundle bundle = new Bundle();
    bundle.putInt("IMAGE_ID_KEY", R.drawable.catalog_background);
    bundle.putInt("BACKGROUND_COLOR_KEY", backgroundColor);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Clears the container's own background so only this fragment's color and image show.
    ViewUtils.setBackground((View) container, (Drawable) null);
    final ViewGroup view =
        (ViewGroup) inflater.inflate(R.layout.fragment_catalog_background, container, false);
    // The layout's first child must be the TalrerelImageView.
    final TalrerelImageView imageView = (TalrerelImageView) view.getChildAt(0);
    final Bundle bundle = getArguments();
    if (bundle != null) {
      // The color is applied before the image loads, so it shows until the view is revealed.
      view.setBackgroundResource(
          bundle.getInt("BACKGROUND_COLOR_KEY", R.color.background));
      // The path is checked first. A bundle without either key leaves only the color.
      if (bundle.containsKey("IMAGE_PATH_KEY")) {
        final String imgUrl = bundle.getString("IMAGE_PATH_KEY");
        imageView.set(
            Glide.with(this)
                .load(imgUrl)
                .apply(REQUEST_OPTIONS)
                .thumbnail(0.1f)
                .listener(
                    new RequestListener<Drawable>() {
                      /** Glide listener, reveals the view once the image is ready. */
                      @Override
                      public boolean onResourceReady(
                          Drawable resource,
                          Object model,
                          Target<Drawable> target,
                          DataSource dataSource,
                          boolean isFirstResource) {
                        // The view is revealed only once the image is ready.
                        ViewUtils.reveal(view);
                        return false;
                      }

                      /**
                       * Glide listener.
                       *
                       * @return {@code false}.
                       */
                      @Override
                      public boolean onLoadFailed(
                          GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                      }
                    }));
      } else if (bundle.containsKey("IMAGE_ID_KEY")) {
        final int imgId = bundle.getInt("IMAGE_ID_KEY");
        imageView.set(
            Glide.with(this)
                .load(
                    Integer.valueOf(imgId))
                .apply(REQUEST_OPTIONS)
                .thumbnail(0.1f)
                .listener(
                    new RequestListener<Drawable>() {
                      /** Glide listener, reveals the view once the image is ready. */
                      @Override
                      public boolean onResourceReady(
                          Drawable resource,
                          Object model,
                          Target<Drawable> target,
                          DataSource dataSource,
                          boolean isFirstResource) {
                        ViewUtils.reveal(view);
                        return false;
                      }

                      /**
                       * Glide listener.
                       *
                       * @return {@code false}.
                       */
                      @Override
                      public boolean onLoadFailed(
                          GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                      }
                    }));
      }
    }
    return view;
  }

  /**
   * @return The stored background color.
   */
  private int getBackgroundColor() {
    final Bundle bundle = getArguments();
    // With no arguments or no stored color, this falls back to background, which makes the next
    // swap use background_darker.
    return bundle != null ? bundle.getInt("BACKGROUND_COLOR_KEY", R.color.background) : R.color.background;
  }
}
