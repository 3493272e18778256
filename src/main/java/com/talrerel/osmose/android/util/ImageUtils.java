/*
 * Helpers for catalog photos. They derive a PhotoStyle from the catalog and an optional category,
 * map that style to Glide scaling options, and adjust a request or a view background for each
 * style. They also build the screenshot folder under the public Pictures directory.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.util.PathEncoding;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.io.File;

public final class ImageUtils {
    public static PhotoStyle photoStyleFor(final Catalog catalog, final Optional<Category> category) {
        // The category's style is wrapped only when a category is present; otherwise absent is
        // passed together with the catalog's style.
        return PhotoStyle.from(catalog.categoryPhotoStyle(), category.isPresent() ? Optional.of(category.get().photoStyle()) : Optional.absent());
    }
    
    public static File screenshotFile(final Context context) {
        // The folder name from the string resources is encoded by PathEncoding before it is
        // joined. The directory is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PathEncoding.encodeFileName(context.getString(R.string.screenshot_folder)));
    }
    
    public static RequestOptions toGlideScale(final PhotoStyle style) {
        final RequestOptions options = new RequestOptions();
        RequestOptions result = null;
        // Only FIT_CENTER scales the image to fit; every other style falls back to centerCrop.
        switch (style) {
            case FIT_CENTER: //    Scale to fit the view
            	result = options.fitCenter();
                break;
            default:
            	result = options.centerCrop();
                break;
        }
        return result;
    }
    
    public static RequestBuilder applyScaleBackground(RequestBuilder requestBuilder, View view, PhotoStyle style, boolean isSaved) {
        // For FIT_CENTER the request is unchanged, and the view gets the background color unless
        // isSaved is set. Every other style leaves the view alone.
        switch (style) {
            case FIT_CENTER:
                if (!isSaved) {
                    view.setBackgroundColor(ResourceUtils.getColor(view.getContext(), R.color.background));
                }
                break;
            default:
            	// Glide first shows a thumbnail at 0.1 of the full size, so a 1000×800 image shows
            	// at 100×80 until it is fully loaded.
            	requestBuilder = requestBuilder.thumbnail(0.1f);
                break;
        }
        return requestBuilder;
    }

}
