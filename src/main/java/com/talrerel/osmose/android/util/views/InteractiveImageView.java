/*
 * Shows a photo cropped to fill the view and draws tappable markers over it for the points held by
 * a PointAdapter. A photo path given to setPhoto is loaded into the view through a request whose
 * listener is this view. When it arrives, onResourceReady works out the crop scale and offset and
 * calls updatePoints, which maps each point from photo to view coordinates and builds its marker
 * shapes. onTouchEvent and the gesture detector set the adapter's pressed and activated ids, and
 * onDraw paints each marker with the paint and drawable for its state. Selection changes are
 * reported to every registered PointSelectionListener.
 */
package com.talrerel.osmose.android.util.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.renderscript.Float2;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;
import com.talrerel.osmose.core.e.geometry.Point2i;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own request listener, so the crop maths runs once the photo's intrinsic size is
 * known.
 */
public class InteractiveImageView extends TalrerelImageView
        implements PointSelectable, com.bumptech.glide.request.RequestListener {
    /** Holds all states needed to set up the current point adapter. */
    public static final class PointAdapter extends DataSetObservable {
        /**
         * Keyed by point id; the keys are the ids that updatePoints gives to the matching marker
         * shapes.
         */
        public final Map<Integer, PhotoPointOfInformation> points = new HashMap<>();
        /**
         * -1 means no point is pressed; set on ACTION_DOWN over a marker and reset on ACTION_UP or
         * ACTION_CANCEL.
         */
        private int pressedId = -1;
        /**
         * -1 means no point is activated; set by taps and setSelectedPoint, and only to an id
         * found in points.
         */
        private int activatedId = -1;
    }

    /** Marker states, used as 1-based indexes into the marker arrays. */
    public static final class MarkerState {
        /**
         * Arrays are indexed with state - 1, so NORMAL reads slot 0 and ACTIVATED slot 2.
         */
        public static final int NORMAL = 1;
        public static final int PRESSED = 2;
        public static final int ACTIVATED = 3;
    }

    /**
     * Slots may stay null: onDraw then draws only the outline, and updatePoints sizes markers from
     * the first non-null slot.
     */
    public final Drawable[] markerDrawables = new Drawable[3];
    /**
     * Filled in init with one antialiased colour per marker state.
     */
    private final Paint[] markerPaints = new Paint[3];
    /** A shape that can be drawn. It's drawn when we have all our informations. */
    private static final class PointShape {
        /** Where to put the drawable. */
        private final Rect drawBounds = new Rect();
        /** The actual shape we touch. */
        private final Rect touchBounds = new Rect();
        /** Touch shape's outline. It's drawn under the drawable. */
        private final Path outline = new Path();
    }

    /**
     * The error drawable is what the view shows when the load fails, since onLoadFailed returns
     * false.
     */
    private static final com.bumptech.glide.request.RequestOptions PLACEHOLDER_OPTIONS =
            new com.bumptech.glide.request.RequestOptions()
                    // Untransformed, so the marker maths below gets the photo's own size.
                    .dontTransform()
                    .override(com.bumptech.glide.request.target.Target.SIZE_ORIGINAL)
                    .error(com.talrerel.osmose.android.carrion.R.drawable.placeholder_photo_error);

    /**
     * Holds one of the DisplayState values and decides what setPhoto and onDraw do.
     */
    private int displayState;
    private GestureDetectorCompat gestureDetector;
    private String photoPath;
    private PointAdapter adapter;
    private final DataSetObserver adapterObserver =
            new DataSetObserver() {
                @Override
                public final void onChanged() {
                    super.onChanged();
                    InteractiveImageView.this.updatePoints();
                }
            };
    /**
     * Intrinsic size of the loaded photo, in photo pixels.
     */
    private final Point2i photoSize = new Point2i(0, 0);
    /**
     * Photo pixels cut off at the top or left by the centre crop.
     */
    private final Point2i photoOffset = new Point2i(0, 0);
    /**
     * View pixels per photo pixel under the crop.
     */
    private float photoScale = 1.0f;

    @Override
    public boolean onResourceReady(
            final Object resource,
            final Object model,
            final com.bumptech.glide.request.target.Target target,
            final com.bumptech.glide.load.DataSource dataSource,
            final boolean isFirstResource) {
        // Returning true below keeps the request from handing this resource to the view, so the
        // picture shown is the one set by the posted request.
        final Drawable img = (Drawable) resource;
        // A second request for the same model. Its result is set on the view directly and the
        // placeholder background is dropped, and returning true from the inner callback keeps the
        // default target handling from running.
        // Glide 4.9 starts no load inside a request callback: the second request is posted.
        post(() -> com.bumptech.glide.Glide.with(getContext())
                .load(model)
                .apply(new com.bumptech.glide.request.RequestOptions().sizeMultiplier(0.75f))
                .listener(
                        new com.bumptech.glide.request.RequestListener() {
                            @Override
                            public final boolean onResourceReady(
                                    final Object resource,
                                    final Object model,
                                    final com.bumptech.glide.request.target.Target target,
                                    final com.bumptech.glide.load.DataSource dataSource,
                                    final boolean isFirstResource) {
                                final Drawable drawable = (Drawable) resource;
                                InteractiveImageView.this.setImageDrawable(drawable);
                                // Clears the background colour that loadPhoto set while the photo
                                // was loading.
                                ViewUtils.setBackground(InteractiveImageView.this, (Drawable) null);
                                return true;
                            }

                            @Override
                            public final boolean onLoadFailed(
                                    final com.bumptech.glide.load.engine.GlideException e,
                                    final Object model,
                                    final com.bumptech.glide.request.target.Target target,
                                    final boolean isFirstResource) {
                                // Returning false lets the default handling of a failed load run.
                                return false;
                            }
                        })
                .into((ImageView) InteractiveImageView.this));

        // Markers are only drawn once the state is POINTS.
        displayState = DisplayState.POINTS;
        int imgWidth = img.getIntrinsicWidth();
        int imgHeight = img.getIntrinsicHeight();
        photoSize.set(imgWidth, imgHeight);
        Float2 imgScale = new Float2(1f, 1f);
        imgScale.x = (float) getWidth() / photoSize.x;
        imgScale.y = (float) getHeight() / photoSize.y;
        // The larger of the two scales fills the view in both directions, as the CENTER_CROP scale
        // type does. For a 1000x500 view and a 2000x2000 photo, the scales are 0.5 and 0.25, so
        // photoScale is 0.5.
        photoScale = Math.max(imgScale.x, imgScale.y);
        photoOffset.set(0, 0);
        if (imgScale.x > imgScale.y) { // The photo is cropped vertically.
            // With the numbers above, 2000 * (0.25 / 0.5) = 1000 rows are visible, so
            // photoOffset.y = (2000 - 1000) / 2 = 500.
            imgHeight = (int) Math.ceil(photoSize.y * (imgScale.y / imgScale.x)); // Visible photo rows.
            photoOffset.y = (photoSize.y - imgHeight) / 2;
        } else { // The photo is cropped horizontally.
            imgWidth = (int) Math.ceil(photoSize.x * (imgScale.x / imgScale.y)); // Visible photo columns.
            photoOffset.x = (photoSize.x - imgWidth) / 2;
        }
        // The offset and scale must be set before this call, since updatePoints reads them to
        // place each marker.
        updatePoints();
        return true;
    }

    public InteractiveImageView(final Context context) {
        super(context);
        init();
    }

    public InteractiveImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InteractiveImageView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        displayState = DisplayState.INITIAL;
        // Must match the scale used in onResourceReady, which works out the crop as CENTER_CROP
        // does.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        gestureDetector =
                new GestureDetectorCompat(
                        getContext(),
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public final boolean onDown(final MotionEvent e) {
                                // Claiming the down event is needed for the detector to go on and
                                // report onSingleTapUp.
                                return true;
                            }

                            @Override
                            public final boolean onSingleTapUp(final MotionEvent e) {
                                final float x = e.getX();
                                final float y = e.getY();
                                final PointAdapter tPointAdapter = InteractiveImageView.this.adapter;

                                if (tPointAdapter != null) {
                                    for (final Map.Entry<Integer, PointShape> shapeEntry :
                                            pointShapes.entrySet()) {
                                        // Integer casts truncate the tap position to match the
                                        // integer touch rectangles.
                                        if (shapeEntry.getValue().touchBounds.contains((int) x, (int) y)) {
                                            // The Integer key is unboxed here, so ids are compared
                                            // by value.
                                            if (tPointAdapter.activatedId == shapeEntry.getKey()) {
                                                // Tapping the activated point again deselects it.
                                                tPointAdapter.activatedId = -1;
                                                for (final PointSelectionListener listener : listeners) {
                                                    listener.onPointSelected(
                                                            Optional.of(InteractiveImageView.this), Optional.absent());
                                                }
                                            } else {
                                                final int newPointId = shapeEntry.getKey();
                                                // Let the adapter register that we are selecting this new POI on a valid one.
                                                if (tPointAdapter.points.containsKey(newPointId)) {
                                                    // The activated id is only ever set to an id that is
                                                    // still in the adapter.
                                                    tPointAdapter.activatedId = newPointId;
                                                } else {
                                                    tPointAdapter.activatedId = -1;
                                                }
                                                // Notify the delegate.
                                                for (final PointSelectionListener listener : listeners) {
                                                    // Listeners get the tapped point from the adapter,
                                                    // which is absent if the id is no longer in it.
                                                    listener.onPointSelected(
                                                            Optional.of(InteractiveImageView.this),
                                                            Optional.of(
                                                                    tPointAdapter.points.get(
                                                                            shapeEntry.getKey())));
                                                }
                                            }
                                            InteractiveImageView.this.invalidate();
                                            return true;
                                        }
                                    }
                                    // A tap that hits no marker clears the selection and tells
                                    // each listener nothing is selected.
                                    tPointAdapter.activatedId = -1;
                                    for (final PointSelectionListener listener : listeners) {
                                        listener.onPointSelected(
                                                Optional.of(InteractiveImageView.this), Optional.absent());
                                    }
                                    return true;
                                }
                                // Without an adapter the tap is not consumed.
                                return false;
                            }
                        });

        // Marker paints
        markerPaints[MarkerState.NORMAL - 1] = new Paint();
        markerPaints[MarkerState.NORMAL - 1].setColor(
                ResourceUtils.getColor(getContext(), R.color.icons_trend_poi));
        markerPaints[MarkerState.NORMAL - 1].setAntiAlias(true);
        markerPaints[MarkerState.PRESSED - 1] = new Paint();
        markerPaints[MarkerState.PRESSED - 1].setColor(
                ResourceUtils.getColor(getContext(), R.color.icons_trend_poi_pressed));
        markerPaints[MarkerState.PRESSED - 1].setAntiAlias(true);
        markerPaints[MarkerState.ACTIVATED - 1] = new Paint();
        markerPaints[MarkerState.ACTIVATED - 1].setColor(
                ResourceUtils.getColor(getContext(), R.color.icons_trend_poi_activated));
        markerPaints[MarkerState.ACTIVATED - 1].setAntiAlias(true);
        // Display the view according to existing state.
        int localDisplayState = displayState;
        switch (localDisplayState) {
            case DisplayState.INITIAL:
                // Shows the placeholder background colour until a photo is set.
                displayState = DisplayState.BACKGROUND;
                setBackgroundColor(
                        ResourceUtils.getColor(getContext(), R.color.background));

                break;
            case DisplayState.POINTS:
                displayState = DisplayState.LOADING;
                loadPhoto();

                break;
            case DisplayState.LOADING:
                loadPhoto();

                break;
            case DisplayState.PHOTO:
                displayState = DisplayState.LOADING;
                loadPhoto();

                break;
        }
    }

    /**
     * Sets the photo path.
     *
     * @see #photoPath
     */
    public void setPhoto(final String photoPath) {
        this.photoPath = photoPath;
        pointShapes.clear();
        // Start processing the new photo according to our current state.
        int localDisplayState = displayState;
        switch (localDisplayState) {
            case DisplayState.INITIAL:
                // No load is started here; only the state is recorded.
                displayState = DisplayState.PHOTO;

                break;
            case DisplayState.POINTS:
                displayState = DisplayState.LOADING;
                loadPhoto();

                break;
            case DisplayState.LOADING:
                loadPhoto();

                break;
            case DisplayState.BACKGROUND:
                displayState = DisplayState.LOADING;
                loadPhoto();

                break;
        }
    }

    /**
     * notifyChanged runs the observer, so the markers for the new adapter are built at once; the
     * previous adapter is unregistered first so its changes no longer rebuild this view.
     */
    public void setAdapter(final PointAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterObserver(adapterObserver);
        }
        this.adapter = adapter;
        this.adapter.registerObserver(adapterObserver);
        this.adapter.notifyChanged();
    }

    @Override
    public final boolean onLoadFailed(
            final com.bumptech.glide.load.engine.GlideException e,
            final Object model,
            final com.bumptech.glide.request.target.Target target,
            final boolean isFirstResource) {
        // The failed photo leaves the background colour in place and no markers are drawn.
        this.displayState = DisplayState.BACKGROUND;
        setBackgroundColor(
                ResourceUtils.getColor(getContext(), R.color.background));
        return false;
    }

    @Override
    public final void setSelectedPoint(final Optional<PhotoPointOfInformation> option) {
        if (this.adapter != null) {
            if (option.isPresent()) {
                final int tPoiId = option.get().getId();
                if (this.adapter.points.containsKey(tPoiId)) {
                    this.adapter.activatedId = tPoiId;
                } else {
                    this.adapter.activatedId = -1;
                }
            } else {
                this.adapter.activatedId = -1;
            }
        }
        invalidate();
    }

    /**
     * Each listener is called on every tap that the view handles while it has an adapter.
     */
    public final Set<PointSelectionListener> listeners = new HashSet<>();

    /**
     * Rebuilt by updatePoints and cleared whenever a new photo is set or loaded.
     */
    private final Map<Integer, PointShape> pointShapes = new HashMap<>();

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // The detector sees every event first, so onSingleTapUp runs before ACTION_UP clears the
        // pressed id below.
        this.gestureDetector.onTouchEvent(e);

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // We will need to go down to ACTION_UP to receive it in
                // onSingleTapUp, put the POI as pressed.
                final float x = e.getX();
                final float y = e.getY();
                if (this.adapter != null) {
                    for (final Map.Entry<Integer, PointShape> shapeEntry :
                            pointShapes.entrySet()) {
                        if (shapeEntry.getValue().touchBounds.contains((int) x, (int) y)) {
                            this.adapter.pressedId = shapeEntry.getKey();
                            invalidate();
                            return true;
                        }
                    }
                }
                // Down is consumed even off the markers so that the later events of the gesture
                // still reach this view.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Every gesture ends with no pressed marker, whether or not a tap was handled.
                return clearPressed();
            default:
                return super.onTouchEvent(e);
        }
    }

    /** If there is a pressed POI, clear it. */
    private boolean clearPressed() {
        if (this.adapter != null) {
            this.adapter.pressedId = -1;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The photo is drawn first and the markers over it.
        super.onDraw(canvas);
        // Display points
        if (this.adapter != null) {
            final int localDisplayState = displayState;
            switch (localDisplayState) {
                case DisplayState.POINTS:
                    for (final Map.Entry<Integer, PointShape> idShape :
                            pointShapes.entrySet()) {
                        // Pressed is checked before activated, so a pressed marker that is also
                        // activated is painted as pressed.
                        int markerState = MarkerState.NORMAL;
                        if (idShape.getKey() == this.adapter.pressedId) {
                            markerState = MarkerState.PRESSED;
                        } else if (idShape.getKey() == this.adapter.activatedId) {
                            markerState = MarkerState.ACTIVATED;
                        }
                        // The outline circle is painted first so the drawable sits on top of it.
                        canvas.drawPath(idShape.getValue().outline, markerPaints[markerState - 1]);
                        if (markerDrawables[markerState - 1] != null) {
                            this.markerDrawables[markerState - 1].setBounds(idShape.getValue().drawBounds);
                            this.markerDrawables[markerState - 1].draw(canvas);
                        }
                    }
                    break;
            }
        }
    }

    /** Rebuilds the point shapes. Called by the adapter's observer and once the photo is loaded. */
    public final void updatePoints() {
        this.pointShapes.clear();
        if (this.adapter != null) {
            for (final Map.Entry<Integer, PhotoPointOfInformation> idPoint :
                    this.adapter.points.entrySet()) {
                final Point2i location = idPoint.getValue().getLocation();
                final PointShape shape = new PointShape();
                // Point location moved from photo to view coordinates.
                final Point2i center =
                        new Point2i(
                                (int) ((location.x - photoOffset.x) * photoScale),
                                (int) ((location.y - photoOffset.y) * photoScale));
                int markerWidth;
                int markerHeight;
                // Every marker uses one size, taken from the first marker drawable that is set, in
                // NORMAL, PRESSED, ACTIVATED order; 5 by 5 pixels is used when none is.
                if (this.markerDrawables[MarkerState.NORMAL - 1] != null) {
                    markerWidth = this.markerDrawables[MarkerState.NORMAL - 1].getIntrinsicWidth();
                    markerHeight = this.markerDrawables[MarkerState.NORMAL - 1].getIntrinsicHeight();
                } else if (this.markerDrawables[MarkerState.PRESSED - 1] != null) {
                    markerWidth = this.markerDrawables[MarkerState.PRESSED - 1].getIntrinsicWidth();
                    markerHeight = this.markerDrawables[MarkerState.PRESSED - 1].getIntrinsicHeight();
                } else if (this.markerDrawables[MarkerState.ACTIVATED - 1] != null) {
                    markerWidth = this.markerDrawables[MarkerState.ACTIVATED - 1].getIntrinsicWidth();
                    markerHeight = this.markerDrawables[MarkerState.ACTIVATED - 1].getIntrinsicHeight();
                } else {
                    markerHeight = 5;
                    markerWidth = 5;
                }
                // The radius is the larger side divided by 1.5, so a 24x24 marker gets a circle of
                // radius 16, larger than the drawable.
                shape.outline.addCircle(
                        center.x, center.y, Math.max(markerHeight, markerWidth) / 1.5f, Path.Direction.CW);
                shape.outline.close();
                // For a 24x24 marker this is the centre plus or minus 12 in each direction.
                shape.drawBounds.set(
                        center.x - markerWidth / 2,
                        center.y - markerHeight / 2,
                        markerWidth / 2 + center.x,
                        markerHeight / 2 + center.y);
                final RectF outlineBounds = new RectF();
                shape.outline.computeBounds(outlineBounds, false);
                // The touch area is the square around the circle, 32x32 for a 24x24 marker, so
                // taps just outside the drawable still hit it.
                shape.touchBounds.set(
                        (int) outlineBounds.left,
                        (int) outlineBounds.top,
                        (int) outlineBounds.right,
                        (int) outlineBounds.bottom);
                this.pointShapes.put(idPoint.getKey(), shape);
            }
        }
        invalidate();
    }

    /** Reset the displayed photo with the current photo path. */
    private void loadPhoto() {
        setBackgroundColor(
                ResourceUtils.getColor(getContext(), R.color.background));
        // Markers are left out until onResourceReady rebuilds them for the new photo.
        this.pointShapes.clear();

        com.bumptech.glide.Glide.with(getContext())
                .load(FileCache.resolvePathOrUrl(photoPath))
                .apply(PLACEHOLDER_OPTIONS)
                .listener((com.bumptech.glide.request.RequestListener) InteractiveImageView.this)
                .into((ImageView) InteractiveImageView.this);
    }

    /** One of the possible states the InteractiveImageView can be in. */
    static final class DisplayState {
        /** The view has just been constructed, wait for delayed elements. */
        public static final int INITIAL = 1;
        /**
         * The view has the placeholder background displayed, but doesn't have the delayed elements yet.
         */
        public static final int BACKGROUND = 2;
        /** The view is in the middle of a loading phase. The photo was requested but isn't here yet. */
        public static final int LOADING = 3;
        /** A photo path was set, but the photo isn't loading yet. */
        public static final int PHOTO = 4;
        /** The view has displayed both the photo and the points. */
        public static final int POINTS = 5;
    }
}
