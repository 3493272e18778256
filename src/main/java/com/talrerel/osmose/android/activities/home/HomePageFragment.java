/*
 * Renders one HomePage: a header photo and a vertical list of shortcut rows. newInstance stores
 * the page in the fragment arguments, onCreate reads it back, and onCreateView inflates the photo
 * and one row per shortcut. onAttach fetches the HomeController from the host and notifies it, and
 * onDetach clears it. The click listeners keep a reference to this fragment and read
 * homeController only when a click happens.
 */
package com.talrerel.osmose.android.activities.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.HomeController;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.ImageUtils;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.Map;

public final class HomePageFragment extends BaseCatalogFragment
{
    /**
     * Header photo options: center crop, a 0.75 size multiplier, and an error placeholder.
     */
    private static final RequestOptions PHOTO_OPTIONS = ImageUtils.toGlideScale(PhotoStyle.CENTER_CROP)
            .sizeMultiplier(.75f)
            .error(R.drawable.placeholder_photo_error);
    /**
     * Holds one options set per PhotoStyle, all filled by the static block below. Each shortcut
     * row looks its options up by style instead of building new ones per row.
     */
    private static final Map<PhotoStyle, RequestOptions> PHOTO_OPTIONS_BY_STYLE = Maps.newHashMap();

    static
    {
        for (PhotoStyle photoStyle : PhotoStyle.values())
            PHOTO_OPTIONS_BY_STYLE.put(photoStyle, ImageUtils.toGlideScale(photoStyle).sizeMultiplier(ResourceUtils.DEFAULT_SIZE_MULTIPLIER));
    }

    private HomePage homePage;
    HomeController homeController;

    public static HomePageFragment newInstance(final HomePage homePage)
    {
        final HomePageFragment fragment = new HomePageFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("HOMEPAGE_KEY", homePage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context)
    {
        super.onAttach(context);
        // The controller is looked up by the HOME screen type. A null result means the host does
        // not provide one, and the fragment fails right away.
        homeController = (HomeController) host.getController(ScreenFragment.ScreenType.HOME);
        if (homeController == null)
        {
            throw new ClassCastException(getActivity().getLocalClassName() + " must implement HomeController");
        }
        homeController.onHomePageAttached();
    }

    @Override
    public final void onDetach()
    {
        // Click listeners read this field, so it holds a controller only between onAttach and
        // onDetach.
        homeController = null;
        super.onDetach();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // homePage is set only when arguments exist, and newInstance always supplies them.
        if (getArguments() != null) homePage = (HomePage) getArguments().getSerializable("HOMEPAGE_KEY");
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View source = inflater.inflate(R.layout.fragment_homepage, container, false);
        final TalrerelImageView photoView = (TalrerelImageView) source.findViewById(R.id.fragment_homepage_photo);
        // Glide loads only when a photo is present and has a non-null URL. The URL goes through
        // FileCache first, and thumbnail(.1f) shows a preview at 10% size while the full image
        // loads.
        if (homePage.photo().isPresent() && homePage.photo().get().url() != null)
        {
            photoView.set(Glide.with(this).load(FileCache.resolvePathOrUrl(homePage.photo().get().url())).apply(PHOTO_OPTIONS).thumbnail(.1f));
        } else
        {
            photoView.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.background));
            photoView.setImageBitmap(null);
        }
        photoView.setOnClickListener(HomePhotoClickListener.create(this));

        final ViewGroup shortcuts = (ViewGroup) source.findViewById(R.id.fragment_homepage_shortcuts);
        // Each row is inflated with attachToRoot false and added explicitly below. Rows therefore
        // appear in getShortcuts order.
        for (HomePageShortcut shortcut : homePage.getShortcuts())
        {
            final View shortcutItem = inflater.inflate(R.layout.item_homepage_shortcut, shortcuts, false);
            final View shortcutLayout = shortcutItem.findViewById(R.id.item_homepage_shortcut_layout);
            final TalrerelImageView shortcutPhoto = (TalrerelImageView) shortcutItem.findViewById(R.id.item_homepage_shortcut_photo);
            final TextView shortcutTitle = (TextView) shortcutItem.findViewById(R.id.item_homepage_shortcut_title);
            final TextView shortcutSubtitle = (TextView) shortcutItem.findViewById(R.id.item_homepage_shortcut_subtitle);
            // A resource flag can turn off the row background.
            if (!getContext().getResources().getBoolean(R.bool.enable_home_shortcut_background)) shortcutLayout.setBackground(null);
            if (shortcut.photo().isPresent() && shortcut.photo().get().url() != null)
            {
                shortcutPhoto.set(Glide.with(this).load(FileCache.resolvePathOrUrl(shortcut.photo().get().url())).apply(PHOTO_OPTIONS_BY_STYLE.get(shortcut.getPhotoStyle())));
            } else
            {
                shortcutPhoto.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.background));
                shortcutPhoto.setImageBitmap(null);
            }
            shortcutTitle.setText(shortcut.getTitle());
            shortcutSubtitle.setText(shortcut.getSubtitle());
            // Each listener captures its own shortcut, so a click opens that row's shortcut.
            shortcutLayout.setOnClickListener(ShortcutClickListener.create(this, shortcut));
            shortcuts.addView(shortcutItem);
        }
        return source;
    }
}
