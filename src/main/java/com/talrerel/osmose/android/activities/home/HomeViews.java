/*
 * Holds the home screen's view references and its navigation, popup and arrows helpers. onAttach2
 * binds them from the inflated layout, and onDetach2 releases them. The three helpers are created
 * once with this object and re-bound on each attach, while the view references and pageListener
 * are nulled on detach.
 */
package com.talrerel.osmose.android.activities.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bumptech.glide.request.RequestOptions;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.overlays.ArrowsController;
import com.talrerel.osmose.android.util.overlays.PopupController;
import com.talrerel.osmose.android.util.views.FixedViewPager;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.util.PhotoStyle;

/**
 * Set of views for the {@link HomeFragment}.
 */
public final class HomeViews extends ViewAttachment {

    /**
     * Installed by HomeFragment once the view is laid out, and removed in onDetach2.
     */
    ViewPager.OnPageChangeListener pageListener;
    /**
     * Shared by every image load of the home screen: center-crop scaling layered on the app's
     * default Glide options.
     */
    static final RequestOptions PHOTO_OPTIONS = ImageUtils.toGlideScale(PhotoStyle.CENTER_CROP).apply(ResourceUtils.DEFAULT_GLIDE_OPTIONS);

    TalrerelImageView defaultBackground;
    FixedViewPager photoPager;
    View primaryContainer;
    /**
     * Created once and only attached and detached afterwards. Any state they keep, such as the
     * navigation state, therefore carries over to the next view this set binds.
     */
    final HomeNavigationFragment navigation = new HomeNavigationFragment();
    final PopupController popup = new PopupController("HomeFragmentPopup");
    final ArrowsController arrows = new ArrowsController(
        "HomeFragmentSliderArrows", R.id.fragment_home_next_icon, R.id.fragment_home_previous_icon
    );

    @Override
    public final void onAttach2(final View views, final Bundle savedInstanceState) {

        // Find the views.
        this.photoPager = (FixedViewPager) views.findViewById(R.id.fragment_home_photopager);
        // The arrows are bound to the layout before the pager is given them.
        this.arrows.attach(views, savedInstanceState);
        this.photoPager.setAlbumArrows(this.arrows);
        this.defaultBackground = (TalrerelImageView) views.findViewById(R.id.fragment_home_default_background);
        this.primaryContainer = views.findViewById(R.id.fragment_home_primary_container);
        this.navigation.attach(views, savedInstanceState);
        // The popup is bound to the details container rather than to the whole layout.
        this.popup.attach(views.findViewById(R.id.fragment_home_details_container), savedInstanceState);
    }

    @Override
    public final void onDetach2() {
        // The listener and the arrows are unhooked from the pager before it is nulled, since both
        // calls need the pager.
        this.photoPager.removeOnPageChangeListener(this.pageListener);
        this.pageListener = null;
        this.photoPager.setAlbumArrows(null);
        this.arrows.detach();
        this.photoPager = null;
        this.defaultBackground = null;
        this.primaryContainer = null;
        this.navigation.detach();
        this.popup.detach();
    }
}
