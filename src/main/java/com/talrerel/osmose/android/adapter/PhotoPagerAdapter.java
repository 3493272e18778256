/*
 * Feeds a ViewPager with one page per Photo, in list order. instantiateItem inflates a page, tags
 * it with its position, sets its padding and starts a Glide image load whose options come from the
 * style and bitmap config. getPageWidth and the padding read the layout fields that updateLayout
 * derives from the public sizing fields. Each setter that changes how pages look calls
 * notifyDataSetChanged, and getItemPosition then decides which existing pages stay.
 */
package com.talrerel.osmose.android.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.callbacks.NamedCountListener;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PhotoPagerAdapter extends PagerAdapter {
  /**
   * Built once when the class loads: one Glide RequestOptions for each PhotoStyle, scaled by the
   * shared size multiplier, and looked up per page in instantiateItem.
   */
  private static final Map<PhotoStyle, RequestOptions> scaleTypeMap = Maps.newHashMap();

  static {
    for (final PhotoStyle s : PhotoStyle.values()) {
      scaleTypeMap.put(s, ImageUtils.toGlideScale(s).sizeMultiplier(ResourceUtils.DEFAULT_SIZE_MULTIPLIER));
    }
  }

  /**
   * Pages take the card layout only when this is above 0.5; the constructor sets it to 0.
   */
  private final float elevation;
  private final List<Photo> photos = new ArrayList<>();
  /**
   * Package-visible so PhotoClickListener can read it on each tap; being a Set, a listener added
   * twice is called once.
   */
  final Set<NamedCountListener> listeners = new HashSet<>();
  /**
   * Padding and width factors that updateLayout derives; values written directly are used as they
   * are on the next layout pass.
   */
  public int startPadding;
  public int endPadding;
  public float pageScale = 1.0f;
  public float edgeScaleOffset;
  private PhotoStyle scaleType = PhotoStyle.FIT_CENTER;
  private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
  private boolean selectionVisible = true;

  /** Photos seen at once, e.g. 2.5 shows two and a half pages. */
  public float photosOnScreen = 1f;
  /** Space between two photos, in pixels. */
  public int spacing;
  /** Space before the first and after the last photo, in pixels and as a part of the pager's width. */
  public int sideMargin;
  public float sideMarginRatio;

  public PhotoPagerAdapter() {
    elevation = 0.0f;
  }

  /** Lays the pages out from photosOnScreen, spacing and the side margins. */
  public final void updateLayout() {
    // Values under 1 are clamped, so one page is never wider than the pager: photosOnScreen 2.5
    // gives 0.4, and 0.5 gives 1.
    pageScale = 1f / Math.max(photosOnScreen, 1f);
    edgeScaleOffset = sideMarginRatio;
    startPadding = sideMargin;
    // The end padding of each page becomes the gap to the next page, while sideMargin serves both
    // outer edges (see instantiateItem).
    endPadding = spacing;
    notifyDataSetChanged();
  }

  public final void setStyle(final PhotoStyle style) {
    setScaleType(style);
  }

  /** The pages are laid out again with the settings made so far. */
  public final void prepare() {
    notifyDataSetChanged();
  }

  /**
   * Replaces the whole list; the single notifyDataSetChanged comes from addPhotos.
   */
  public final void setPhotos(final Collection<Photo> newPhotos) {
    photos.clear();
    addPhotos(newPhotos);
  }

  /** Told the photo's URL and position when a photo is tapped. */
  public final void setOnPhotoClickListener(final NamedCountListener listener) {
    // Drops every listener registered so far, including ones added through addListener, and keeps
    // only this one.
    listeners.clear();
    addListener(listener);
  }

  public final void clearPhotos() {
    photos.clear();
    notifyDataSetChanged();
  }

  public final void addPhotos(final Collection<Photo> newPhotos) {
    photos.addAll(newPhotos);
    notifyDataSetChanged();
  }

  /**
   * No relayout is needed, because the tap handlers read the set when tapped.
   */
  public final void addListener(final NamedCountListener l) {
    listeners.add(l);
  }

  public final void setScaleType(final PhotoStyle s) {
    scaleType = s;
    notifyDataSetChanged();
  }

  public final void setBitmapConfig(final Bitmap.Config c) {
    bitmapConfig = c;
    notifyDataSetChanged();
  }

  public final void hideSelection() {
    selectionVisible = false;
    notifyDataSetChanged();
  }

  @Override public final Object instantiateItem(final ViewGroup container, final int position) {
    final Photo p = photos.get(position);
    final View rootView;

    final boolean displayElevation = (elevation > 0.5f);
    if (displayElevation) {
      rootView = LayoutInflater.from(container.getContext())
          .inflate(R.layout.item_simple_photo_elevation, container,
              false);
      ((CardView) rootView).setCardElevation(elevation);
    } else {
      rootView = LayoutInflater.from(container.getContext())
          .inflate(R.layout.item_simple_photo_noelevation, container,
              false);
    }

    // The tag is the page's identity for isViewFromObject and getItemPosition, which both cast it
    // back to int.
    rootView.setTag(position);
    rootView.setOnClickListener(PhotoClickListener.create(this, p, position));

    final View selectionView = rootView.findViewById(R.id.item_selection);
    if (selectionVisible) {
      selectionView.setVisibility(View.VISIBLE);
    } else {
      selectionView.setVisibility(View.GONE);
    }

    // Example with three photos, sideMargin 16 and spacing 8 after updateLayout: page 0 gets 16
    // start and 8 end, page 1 gets 0 and 8, page 2 gets 0 and 16. A single photo counts as first
    // but not last, so it gets 16 and 8.
    int paddingStart = (position == 0) ? startPadding : 0;
    int paddingEnd = (position == (getCount() - 1) && position != 0) ? startPadding : endPadding;
    rootView.setPadding(paddingStart, rootView.getPaddingTop(),
        paddingEnd, rootView.getPaddingBottom());

    final TalrerelImageView photo = (TalrerelImageView) rootView.findViewById(R.id.item_simple_photo_photo);
    // The decoder prefers RGB_565 only when bitmapConfig is RGB_565; any other config prefers
    // ARGB_8888.
    photo.set(Glide.with(container.getContext())
        .load(FileCache.resolvePathOrUrl(p.url()))
        .apply(scaleTypeMap.get(scaleType)
            .format(bitmapConfig.equals(Bitmap.Config.RGB_565) ? DecodeFormat.PREFER_RGB_565
                : DecodeFormat.PREFER_ARGB_8888)));

    container.addView(rootView);

    return rootView;
  }

  @Override public final void destroyItem(final ViewGroup container, final int position,
      final Object object) {
    container.removeView((View) object);
  }

  @Override public final float getPageWidth(final int position) {
    // Example with photosOnScreen 2.5 and sideMarginRatio 0.05: edge pages take 0.45 of the pager
    // width, middle pages 0.4, and a lone page 0.95.
    if (getCount() == 1) return 1.0f - edgeScaleOffset;
    else if (position == 0 || position == (getCount() - 1)) {
      return pageScale + edgeScaleOffset;
    } else return pageScale;
  }

  /**
   * Returns the page's position while it is still within the photos, else POSITION_NONE, so on
   * notifyDataSetChanged ViewPager keeps the pages in range and drops the others (all of them
   * after clearPhotos).
   */
  @Override public final int getItemPosition(final Object object) {
    final int position = (int) ((View) object).getTag();
    return position < photos.size() ? position : POSITION_NONE;
  }

  @Override public final int getCount() {
    return photos.size();
  }

  @Override public final boolean isViewFromObject(final View view, final Object object) {
    // Matches by position tag, so it relies on each page carrying the tag set in instantiateItem.
    return ((int) ((View) object).getTag()) == ((int) view.getTag());
  }
}
