package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import com.google.common.collect.Maps;
import com.talrerel.osmose.core.util.Pair;

import java.io.Serializable;
import java.util.Map;

/** Utility class to manage animators. The goal is to unsure that two
 * similar animations does not happen into a view. This class permits to
 * cancel old animations and replace them by provided new ones.
 * <p/>Example of call : <p/>
 * {@code AnimatorManager.animate(view, AnimatedProperty.ALPHA, 0f, 1f);}
 * {@code AnimatorManager.cancelAll(view);}
 */
public final class AnimatorManager implements Serializable {
    /** Holds all animators currently active for this manager. */
    private final Map<AnimatedProperty, ObjectAnimator> animators =
            Maps.newHashMap();

    /** Cancel, and replace all existing awaiting animations of a specific type.
     * @param view The view sent to the object animator.
     * @param property The property the constructor of the animator expects.
     * (See {@link android.animation.ObjectAnimator})
     */
    public static ObjectAnimator animate(final View view,
                                         final AnimatedProperty property,
                                         final float... values) {
        final AnimatorManager manager = getManager(view);
        manager.cancel(property);
        //noinspection all
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, property
                .propertyName, values);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(final Animator animation) {
                animator.removeListener(this);
                manager.animators.remove(property);
            }
            @Override public void onAnimationCancel(final Animator animation) {
                animator.removeListener(this);
                manager.animators.remove(property);
            }
        });
        manager.animators.put(property, animator);
        return animator;
    }

    /** Cancel, and replace all existing awaiting animations of a specific type.
     * @param view The view sent to the object animator.
     * @param values The properties to operate on and their values.
     */
    public static ObjectAnimator animateTogether(final View view,
                                                 final PropertyValues... values) {
        final AnimatorManager manager = getManager(view);
        for (int i = 0; i < values.length; i++) {
            manager.cancel(values[i].first);
        }
        final PropertyValuesHolder[] result = new PropertyValuesHolder[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = PropertyValuesHolder
                    .ofFloat(values[i].first.propertyName, values[i].second);
        }
        //noinspection all
        final ObjectAnimator animator =
                ObjectAnimator.ofPropertyValuesHolder(view, result);
        for (int i = 0; i < values.length; i++) {
            manager.animators.put(values[i].first, animator);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(final Animator animation) {
                animator.removeListener(this);
                for (final PropertyValues value : values) {
                    manager.animators.remove(value.first);
                }
            }
            @Override public void onAnimationCancel(final Animator animation) {
                animator.removeListener(this);
                for (final PropertyValues value : values) {
                    manager.animators.remove(value.first);
                }
            }
        });
        return animator;
    }

    /** Cancel all existing awaiting animations attached to a view. */
    public static void cancelAll(final View view) {
        if (view != null) {
            final AnimatorManager animatorManager =
                    (AnimatorManager) view.getTag
                            ("AnimatorManagerTag".hashCode());
            if (animatorManager != null) {
                animatorManager.cancel();
            }
        }
    }

    /** Cancel esisting awaiting animations for the given properties
     * (If no parameter is given, all properties will be taken).
     * @see AnimatorManager.AnimatedProperty
     */
    private void cancel(AnimatedProperty... properties) {
        if (properties.length <= 0) {
            properties = AnimatedProperty.values();
        }
        for (final AnimatedProperty property : properties) {
            final ObjectAnimator animator = animators.get(property);
            if (animator != null) {
                animator.cancel();
                this.animators.remove(property);
            }
        }
    }

    private static AnimatorManager getManager(final View view) {
        AnimatorManager manager =
                (AnimatorManager) view.getTag("AnimatorManagerTag".hashCode());
        if (manager == null) {
            manager = new AnimatorManager();
            view.setTag("AnimatorManagerTag".hashCode(), manager);
        }
        return manager;
    }

    /** To avoid typos when calling ObjectAnimator.ofFloat. */
    public enum AnimatedProperty {
        ALPHA("alpha"), TRANSLATION_X("translationX"),
        TRANSLATION_Y("translationY"),
        SCALE_X("scaleX"), SCALE_Y("scaleY");

        private final String propertyName;

        AnimatedProperty(final String propertyName) {
            this.propertyName = propertyName;
        }
    }

    /** A pair of a property and its values. */
    public static final class PropertyValues extends Pair<AnimatedProperty, float[]> {
        public PropertyValues(final AnimatedProperty property, final float[] value) {
            super(property, value);
        }
    }
}
