/*
 * Builds, shows and swaps the on-screen controls of the 3D visualization across four button
 * layouts (left, right, top, bottom), choosing which controls appear from the current Mode3d and
 * the app configuration. The get*Groups methods turn a mode into lists of ControlButton groups,
 * createButton inflates each one from its ButtonType layout and, when asked, registers the
 * clickable view in controlViews and controlContainers; fadeInGroups and showControls then add the
 * groups to the layouts and fade them in together. Later calls to updateControlState,
 * replaceControls and showControl work only on controls registered this way. TopViewHolder drives
 * the top bar's label, price, selection and checkbox sections, expanding or collapsing each one
 * with animations and keeping the dividers between visible sections in step.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.DirectSendUtils;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.TalrerelButton;
import com.talrerel.osmose.android.util.views.TalrerelImageButton;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.MarkerImageButton;
import com.talrerel.osmose.android.util.views.TintableInput;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.function.Transform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class VisualizationControls {
	/**
	 * Shared by every instance: getTopViewGroups resets it to false and sets it to true only for
	 * the modes that get a TOP_VIEW control, so it reflects the mode of the last call.
	 */
	static boolean topViewVisible = false;

	/**
	 * The view that receives taps for each control; filled by createButton only for buttons made
	 * with click listeners, and read by getControlView and updateControlState.
	 */
	final Map<ControlButton, View> controlViews = new HashMap<>();
	// Container views of the controls, faded when their state changes
	final Map<ControlButton, View> controlContainers = new HashMap<>();

	/** Fills every layout with the controls of the current 3D mode, fades them in, then notifies the listeners. */
	static void showControls(final VisualizationControls controls,
							 final ButtonLayouts layouts,
							 final OnControlsShownListener[] listeners) {
		// One AnimatorSet collects the fades of all four layouts so that every new control appears
		// at the same moment.
		final AnimatorSet animatorSet = new AnimatorSet();
		final ArrayList<Animator> animations = new ArrayList<>();
		// The context comes from leftLayout, so leftLayout must be set here even though
		// fadeInGroups skips null layouts.
		final Context context = layouts.leftLayout.getContext();
		final Mode3d mode3d = ApplicationController.getConfigurationService().getProjectState().mode;
		controls.fadeInGroups(animations, layouts.leftLayout, getButtonGroups(context, mode3d));
		controls.fadeInGroups(animations, layouts.rightLayout, getSecondaryButtonGroups(context, mode3d));
		controls.fadeInGroups(animations, layouts.topLayout, getTopViewGroups(mode3d));
		// createEmptyGroups returns an empty list for every mode, so the bottom layout gets no
		// controls from this method.
		controls.fadeInGroups(animations, layouts.bottomLayout, createEmptyGroups(mode3d));
		// AnimatorSet.setDuration sets the duration of every child animator, so all fades last 200
		// ms whatever their own settings were.
		animatorSet.setDuration(200L);
		animatorSet.playTogether(animations);
		animatorSet.start();
		// Listeners run right after start(), while the fade is still playing, not when it ends.
		for (final OnControlsShownListener listener : listeners) {
			listener.onControlsShown();
		}
	}

	/** @param finalLayouts Layouts used for showing controls. Each of its layouts can be null. */
	static void showControl(final ButtonLayouts finalLayouts, final ControlButton control, final View view) {
		// Walks left, top, right, bottom; a null slot is skipped rather than failing.
		for (final TalrerelButtonLayout layout : Lists.newArrayList(
				finalLayouts.leftLayout,
				finalLayouts.topLayout,
				finalLayouts.rightLayout,
				finalLayouts.bottomLayout
		)) {
			if (null != layout) {
				// Every layout drops its current shown control first, so at most one layout ends
				// up showing the new view.
				layout.clearShownControl();
				if (layout.buttonsByType.containsKey(control)) {
					// ViewGroups skip their own drawing by default; turning it on lets the layout
					// draw around the shown control.
					layout.setWillNotDraw(false);
					layout.shownControl = new Pair<>(control, view);
					layout.addView(layout.shownControl.second);
					// Starting at alpha 0 makes the ALPHA_IN transition below fade the view in
					// from invisible.
					layout.shownControl.second.setAlpha(0f);
					ViewUtils.AlphaTransition.create(layout.shownControl.second, ViewUtils.AnimationType.ALPHA_IN).start();
					layout.requestLayout();
				}
			}
		}
	}

	static void refreshLayouts(final ButtonLayouts finalLayouts) {
		for (final TalrerelButtonLayout layout : Lists.newArrayList(
				finalLayouts.leftLayout,
				finalLayouts.topLayout,
				finalLayouts.rightLayout,
				finalLayouts.bottomLayout)
				) {
			// Unlike showControl, this has no null check: all four layouts must be set or
			// clearShownControl throws.
			layout.clearShownControl();
		}
	}

	final View getControlView(final ControlButton buttonType) {
		return controlViews.get(buttonType);
	}

	/** @param callback If INSTANT, set state instantly, instead of animating. */
	final void updateControlState(final ControlButton buttonType, final boolean enabled, final ViewUtils.AnimationCallback callback) {
		// The container is what fades, while the control is what gets enabled; for ICON controls
		// these are the inflated root and the image button inside it.
		final View button = controlContainers.get(buttonType);
		final View control = controlViews.get(buttonType);
		// Controls created without click listeners, or removed by replaceControls, are not in the
		// maps, so the call does nothing for them.
		if (button == null || control == null) {
			return;
		}
		// INSTANT jumps straight to the end state; every other callback value takes the animated
		// branch.
		switch (callback) {
			case INSTANT:
				if (enabled) {
					button.setAlpha(1f);
					control.setEnabled(true);
					control.setClickable(true);
				} else {
					button.setAlpha(0f);
					control.setEnabled(false);
					control.setClickable(false);
				}
				break;

			default:
				if (enabled) {
					// The fade starts from the container's current alpha, so a call made mid-fade
					// continues from where the view is; enabled and clickable change at once, so
					// taps stop before the fade ends.
					ObjectAnimator.ofFloat(button, "alpha", button.getAlpha(), 1f).setDuration(200).start();
					control.setEnabled(true);
					control.setClickable(true);
				} else {
					ObjectAnimator.ofFloat(button, "alpha", button.getAlpha(), 0f).setDuration(200).start();
					control.setEnabled(false);
					control.setClickable(false);
				}
		}
	}

	final void replaceControl(final ButtonLayouts finalLayouts, final ControlButton old, final ControlButton newType) {
		// Wraps the single new type in a one-element list so both entry points share the same
		// replacement logic.
		replaceControls(finalLayouts, old, Lists.newArrayList(newType));
	}

	final void replaceControls(final ButtonLayouts finalLayouts, final ControlButton old, final List<ControlButton> newTypes) {
		// The old control is unregistered before the layout lookup, so it stops answering
		// updateControlState even when no layout holds it.
		controlViews.remove(old);
		controlContainers.remove(old);
		// findLayout needs all four layouts set; a null result means no layout contains the old
		// control and nothing else happens.
		final TalrerelButtonLayout layout = findLayout(finalLayouts, old);
		if (null == layout) {
			return;
		}

		// Passing true registers each new control in controlViews and controlContainers and gives
		// it a click listener; no help labels are made.
		final List<TalrerelButtonLayout.ButtonHolder> newButtons = createButtons(newTypes, layout, true, false);

		// Remove old button
		final TalrerelButtonLayout.ButtonHolder previousTag = layout.buttonsByType.remove(old);
		int groupIndex = 0;
		List<TalrerelButtonLayout.ButtonHolder> buttons = null;
		if (null != previousTag) {
			// Finds the index of the group that holds the old holder; groupIndex is read only when
			// a group is found.
			for (int index = 0; index < layout.buttonGroups.size(); index++) {
				if (layout.buttonGroups.get(index).contains(previousTag)) {
					groupIndex = index;
					buttons = layout.buttonGroups.get(index);
					break;
				}
			}
		}

		if (null != buttons) {
			// The whole group is taken out, not just the old button: replacing B in group [A, B,
			// C] at index 1 with [D, E] fades out A, B and C and inserts [D, E] at index 1.
			layout.buttonGroups.remove(groupIndex);
			TalrerelButtonLayout.ButtonHolder button0 = null;
			TalrerelButtonLayout.Placeholder buttonPlaceholder;
			for (int index = 0; index < buttons.size(); index++) {
				final TalrerelButtonLayout.ButtonHolder button = buttons.get(index);
				if (index == 0) {
					button0 = button;
				}

				// Placeholder for the old button
				buttonPlaceholder = new TalrerelButtonLayout.Placeholder(
						TalrerelButtonLayout.ButtonHolder.getButtonView(button),
						layout.placeholderOrientation,
						layout.placeholderSpacing,
						null
				);
				// Each outgoing button leaves a placeholder of its own size in the layout so the
				// surrounding buttons don't jump while it fades.
				layout.placeholders.add(buttonPlaceholder);

				// The first button of the old group only fades; the others also play the layout's
				// hide animation with a fast deceleration over 150 ms.
				if (button != button0) {
					// Animate every button but the first one out
					final ViewUtils.AlphaTransition hideTransition = ViewUtils.AlphaTransition.create(
							TalrerelButtonLayout.ButtonHolder.getButtonView(button), layout.getHideAnimation());
					hideTransition.interpolator = new DecelerateInterpolator(1.9f);
					hideTransition.duration = 150L;
					hideTransition.start();
				}
				// Fade out the button
				final ViewUtils.AlphaTransition fadeOutTransition = ViewUtils.AlphaTransition.create(
						TalrerelButtonLayout.ButtonHolder.getButtonView(button), ViewUtils.AnimationType.ALPHA_OUT);
				// When the fade ends, RemoveButtonCallback takes the button and its placeholder
				// out of the layout.
				fadeOutTransition.endAction = com.talrerel.osmose.android.util.views.layouts.RemoveButtonCallback.create(
						layout,
						buttonPlaceholder,
						button
				);
				fadeOutTransition.start();
			}

			// The new group takes the old group's position, so the order of the other groups is
			// kept.
			layout.insertGroup(newButtons, groupIndex);

			for (int index = 0; index < newButtons.size(); index++) {
				final TalrerelButtonLayout.ButtonHolder button = newButtons.get(index);
				if (index == 0) {
					button0 = button;
				}
				// New buttons start invisible so nothing flashes before their show animation runs.
				TalrerelButtonLayout.ButtonHolder.getButtonView(button).setAlpha(0f);
				// Showing waits until the view is laid out, since the animation needs its final
				// size; the first new button is passed to every callback, as button0 now holds it.
				ViewUtils.whenLaidOut(
						TalrerelButtonLayout.ButtonHolder.getButtonView(button),
						com.talrerel.osmose.android.util.views.layouts.ShowButtonCallback.create(
								layout,
								button,
								button0
						)
				);
			}

			// Relayout
			layout.requestLayout();
		}
	}

	/** A control was tapped: the configurator gets its action. */
	static void activateOrCancel(final ControlButton item, final View view) {
		ApplicationController.getConfigurationService().onAction(item.buttonInput);
	}

	/** Redraws a control in its current enabled state. */
	static void updateAppearance(final ControlButton item, final View view) {
		// A disabled control is drawn at half opacity, an enabled one fully opaque.
		view.setAlpha(view.isEnabled() ? 1f : 0.5f);
	}

	/** Leaves the configurator's temporary mode (drawing, exposure, verticality) by validating it. */
	static void setTemporaryModeOrValidate(final View view) {
		ApplicationController.getConfigurationService().getToolbox().setMode(com.talrerel.osmose.core.app.toolbox.Toolbox.ToolboxMode.NO_TOOLBOX);
	}

	/** Leaves the configurator's temporary mode by undoing it. */
	static void setTemporaryModeOrCancel(final View view) {
		ApplicationController.getConfigurationService().undo();
	}

	/** Closes what the configurator shows over the scene. */
	static void setTemporaryModeOrHide(final View view) {
		ApplicationController.getConfigurationService().getToolbox().closeIfOpen();
	}

	static TalrerelButtonLayout findLayout(final ButtonLayouts finalLayouts, final ControlButton buttonType) {
		// Checked in the order left, top, right, bottom; the first layout that contains the
		// control wins.
		if (finalLayouts.leftLayout.containsControl(buttonType)) {
			return finalLayouts.leftLayout;
		} else if (finalLayouts.topLayout.containsControl(buttonType)) {
			return finalLayouts.topLayout;
		} else if (finalLayouts.rightLayout.containsControl(buttonType)) {
			return finalLayouts.rightLayout;
		} else if (finalLayouts.bottomLayout.containsControl(buttonType)) {
			return finalLayouts.bottomLayout;
		} else {
			return null;
		}
	}

	/*
	   Layouts buttons & button groups.
	*/

	/** Remove all buttons from layouts and set up their repartition and expand policy for the mode.
	 *
	 * @param layouts Should be reset before adding all the control groups. */
	public static void resetLayouts(final ButtonLayouts layouts, final Mode3d mode) {
		// Each layout is optional; a null one is left alone.
		if (null != layouts.leftLayout) {
			layouts.leftLayout.removeAllViews();
			// The left layout always packs its buttons to the end; in MASK_EDITOR both side
			// layouts use the EXPANDED policy.
			layouts.leftLayout.setRepartition(TalrerelButtonLayout.Repartition.END);
			layouts.leftLayout.setExpandPolicy(
					mode == Mode3d.MASK_EDITOR ? TalrerelButtonLayout.ExpandPolicy.EXPANDED : TalrerelButtonLayout.ExpandPolicy.DEFAULT);
		}
		if (null != layouts.rightLayout) {
			layouts.rightLayout.removeAllViews();
			// Only the white-page camera spreads the right buttons evenly, which places its single
			// take-photo button away from the end.
			layouts.rightLayout.setRepartition(mode == Mode3d.WHITEPAGE_CAMERA ? TalrerelButtonLayout.Repartition.EVEN : TalrerelButtonLayout.Repartition.END);
			layouts.rightLayout.setExpandPolicy(
					mode == Mode3d.MASK_EDITOR ? TalrerelButtonLayout.ExpandPolicy.EXPANDED : TalrerelButtonLayout.ExpandPolicy.DEFAULT);
		}
		if (null != layouts.topLayout) {
			layouts.topLayout.removeAllViews();
			// The top and bottom bars always spread their content evenly with the default expand
			// policy.
			layouts.topLayout.setRepartition(TalrerelButtonLayout.Repartition.EVEN);
			layouts.topLayout.setExpandPolicy(TalrerelButtonLayout.ExpandPolicy.DEFAULT);
		}
		if (null != layouts.bottomLayout) {
			layouts.bottomLayout.removeAllViews();
			layouts.bottomLayout.setRepartition(TalrerelButtonLayout.Repartition.EVEN);
			layouts.bottomLayout.setExpandPolicy(TalrerelButtonLayout.ExpandPolicy.DEFAULT);
		}
	}

	/** @param addOnClickListeners If false, no click listeners are added and the controls are not registered. */
	public final List<TalrerelButtonLayout.ButtonHolder> createButtons(final List<ControlButton> buttons,
																		 final TalrerelButtonLayout layout,
																		 final boolean addOnClickListeners,
																		 final boolean addHelpLabels) {
		// Holders are returned in the same order as the input types, one per type, duplicates
		// included.
		final List<TalrerelButtonLayout.ButtonHolder> result = Lists.newArrayListWithCapacity(buttons.size());
		for (final ControlButton buttonType : buttons) {
			result.add(createButton(buttonType, layout, addOnClickListeners, addHelpLabels));
		}
		return result;
	}

	private TalrerelButtonLayout.ButtonHolder createButton(final ControlButton buttonType,
															 final TalrerelButtonLayout rootLayout,
															 final boolean addOnClickListener,
															 final boolean addHelpLabel) {
		final TintableInput button;
		final Context context = rootLayout.getContext();
		// The view is inflated with the layout's parameters but not attached; addGroup or
		// insertGroup adds it later.
		final View baseView = LayoutInflater.from(context).inflate(
				buttonType.type.layoutId,
				rootLayout,
				/* attachToRoot= */ false);
		TintableInput background = null;

		// Every ButtonType constant has its own case; each case picks which view takes the icon
		// tint (button) and which takes the background tint (background).
		switch (buttonType.type) {
			case BASIC: {
				final TalrerelButton originalButton = (TalrerelButton)baseView;
				button = originalButton;
				background = originalButton;
				originalButton.setText(buttonType.buttonText);
				originalButton.setCompoundDrawablesWithIntrinsicBounds(0, buttonType.buttonIcon, 0, 0);
				if (addOnClickListener) {
					originalButton.setOnClickListener(ItemClickForwarder.create(buttonType));
					// Only buttons given a listener are registered, so controls made without one
					// can't be found by getControlView or updateControlState.
					controlViews.put(buttonType, originalButton);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			case ICON:
			case ICON_EMPHASIS: {
				((TextView)baseView.findViewById(R.id.fragment_visualization_controls_text)).setText(buttonType.buttonText);
				final TalrerelImageButton imageButton = (TalrerelImageButton)baseView.findViewById(R.id.fragment_visualization_controls_button);
				button = imageButton;
				background = imageButton;
				imageButton.setImageResource(buttonType.buttonIcon);
				// The CAPTURE_EDIT branch casts the context to an Activity, so that control can
				// only be built inside an Activity.
				if (addOnClickListener) {
					// The photo's edit control opens the menu of the edits (the draw menu).
					imageButton.setOnClickListener(buttonType == ControlButton.CAPTURE_EDIT
							? ActivityTapForwarder.create((android.app.Activity) context) : ItemClickForwarder.create(buttonType));
					// The image button is the registered control while the inflated root, which
					// also holds the text, is the faded container.
					controlViews.put(buttonType, imageButton);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			case TRACKING_BUTTON: {
				((TextView)baseView.findViewById(R.id.fragment_visualization_controls_text)).setText(buttonType.buttonText);
				final MarkerImageButton markerButton = (MarkerImageButton)baseView.findViewById(R.id.fragment_visualization_controls_markerbutton);
				button = markerButton;
				background = markerButton;
				markerButton.setImageResource(buttonType.buttonIcon);
				if (addOnClickListener) {
					markerButton.setOnClickListener(ItemClickForwarder.create(buttonType));
					controlViews.put(buttonType, markerButton);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			case BASIC_COUNT: {
				((TextView)baseView.findViewById(R.id.fragment_visualization_controls_text)).setText(buttonType.buttonText);
				final TalrerelImageView icon = (TalrerelImageView)baseView.findViewById(R.id.fragment_visualization_controls_icon);
				button = icon;
				icon.setImageResource(buttonType.buttonIcon);
				// Here the icon takes the drawable tint while the root takes the background tint
				// and the taps, so the whole tile is clickable.
				background = (TintableInput)baseView;
				if (addOnClickListener) {
					baseView.setOnClickListener(ItemClickForwarder.create(buttonType));
					controlViews.put(buttonType, baseView);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			case ROUND: {
				final TalrerelImageButton roundButton = (TalrerelImageButton)baseView;
				button = roundButton;
				background = roundButton;
				roundButton.setImageResource(buttonType.buttonIcon);
				// Round buttons show no text; buttonText becomes the content description, so it
				// must be a valid string resource.
				roundButton.setContentDescription(context.getString(buttonType.buttonText));
				if (addOnClickListener) {
					roundButton.setOnClickListener(ItemClickForwarder.create(buttonType));
					controlViews.put(buttonType, roundButton);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			case TOP_VIEW: {
				// The top bar's root view is both tint targets; it has no icon or text from
				// ControlButton.
				button = (TintableInput)baseView;
				background = button;
				// The holder is stored as the view's tag so code that has only the view can reach
				// its sections.
				baseView.setTag(new TopViewHolder(baseView));
				if (addOnClickListener) {
					TopViewHolder holder = (TopViewHolder)baseView.getTag();
					// Each section sends its own fixed action; the TOP_VIEW constant's buttonInput
					// is not used.
					holder.sectionLayouts.get(TopViewHolder.SECTION_PRICE_LEGEND)
							.setOnClickListener(v -> ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.PROJECT_TOP_PRICE));
					holder.sectionLayouts.get(TopViewHolder.SECTION_LABEL)
							.setOnClickListener(v -> ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.PROJECT_TOP_LABEL));
					holder.sectionLayouts.get(TopViewHolder.SECTION_SELECTION)
							.setOnClickListener(v -> ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.PROJECT_TOP_CURRENT_SELECTION));
					// The checkbox gets the holder's shared listener, which setSelectionChecked
					// detaches while it changes the state itself.
					holder.selectionCheckBox.setOnCheckedChangeListener(holder.selectionListener);
					controlViews.put(buttonType, baseView);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			case ROUND_BIG_ICON: {
				final TalrerelImageButton roundButton = (TalrerelImageButton)baseView;
				button = roundButton;
				background = roundButton;
				roundButton.setImageResource(buttonType.buttonIcon);
				roundButton.setContentDescription(context.getString(buttonType.buttonText));
				if (addOnClickListener) {
					roundButton.setOnClickListener(ItemClickForwarder.create(buttonType));
					controlViews.put(buttonType, roundButton);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			case ROUND_COUNTER: {
				final TalrerelImageView icon = (TalrerelImageView)baseView.findViewById(R.id.fragment_visualization_controls_button);
				button = icon;
				background = (TintableInput)baseView;
				icon.setImageResource(buttonType.buttonIcon);
				baseView.setContentDescription(context.getString(buttonType.buttonText));
				if (addOnClickListener) {
					baseView.setOnClickListener(ItemClickForwarder.create(buttonType));
					controlViews.put(buttonType, baseView);
					controlContainers.put(buttonType, baseView);
				}
				break;
			}
			default:
				// Never reached with the current ButtonType values; it only gives the final button
				// a value, and no tint is applied then.
				button = null;
		}

		// A negative override (-1 in the constants) means the layout's own tint is kept.
		if (null != background && buttonType.backgroundTintOverride >= 0) {
			background.setBackgroundTint(ResourceUtils.getColor(context, buttonType.backgroundTintOverride));
		}

		if (null != button && buttonType.drawableTintOverride >= 0) {
			button.setDrawableTint(ResourceUtils.getColor(context, buttonType.drawableTintOverride));
		}

		// The enabled state goes on the inflated root, which for ICON controls is not the
		// registered control view.
		baseView.setEnabled(buttonType.defaultState);

		final TextView helpView;
		if (addHelpLabel) {
			helpView = (TextView)LayoutInflater.from(rootLayout.getContext()).inflate(
					R.layout.fragment_visualization_controls__help,
					rootLayout,
					/* attachToRoot= */ false
			);
			// With no help text (-1) the label keeps whatever text its layout gives it.
			if (buttonType.helpText >= 0) {
				helpView.setText(buttonType.helpText);
			}
		} else {
			helpView = null;
		}

		return new TalrerelButtonLayout.ButtonHolder(baseView, helpView, buttonType);
	}

	static void fadeOutChildren(final Collection<Animator> fadeinAnimations, final ViewGroup layout) {
		if (null != layout) {
			View child;
			// Adds one fade-to-0 animator per direct child, starting from its current alpha;
			// nothing is started here, the caller plays the collection.
			for (int index = 0; index < layout.getChildCount(); index++) {
				child = layout.getChildAt(index);
				fadeinAnimations.add(ObjectAnimator.ofFloat(child, "alpha", child.getAlpha(), 0));
			}
		}
	}

	private void fadeInGroups(final Collection<Animator> animations,
							  final TalrerelButtonLayout layout,
							  final List<List<ControlButton>> fadeinGroups) {
		if (null == layout) {
			return;
		}

		TalrerelButtonLayout.ButtonHolder button;
		List<TalrerelButtonLayout.ButtonHolder> buttons;
		for (final List<ControlButton> group : fadeinGroups) {
			buttons = Lists.newArrayListWithCapacity(group.size());
			for (final ControlButton buttonType : group) {
				// Each button is registered and gets a click listener; no help labels.
				buttons.add(createButton(buttonType, layout, /* addOnClickListener= */ true, /* addHelpLabel= */ false)
				);
			}

			for (final Iterator<TalrerelButtonLayout.ButtonHolder> iterator = buttons.iterator(); iterator.hasNext(); ) {
				button = iterator.next();
				// Alpha is set to 0 first, so getAlpha() on the next line returns 0 and every
				// animator runs from 0 to 1.
				button.view.setAlpha(0f);
				animations.add(ObjectAnimator.ofFloat(button.view, "alpha", button.view.getAlpha(), 1f));
			}
			// The group is added right away but stays invisible until the caller plays the
			// collected animators.
			layout.addGroup(buttons);
		}
	}

	public static List<List<ControlButton>> getButtonGroups(final Context context, final Mode3d mode3d) {
		// Every addGroup call below passes one control, so each group in the result holds a single
		// button; 4 is only the starting capacity.
		final List<List<ControlButton>> result = new ArrayList<>(4);

		final boolean directSendEnabled = DirectSendUtils.isEnabled(context);

		// The screenshot tools come first in every mode when the resource flag is on.
		if (context.getResources().getBoolean(R.bool.use_screenshot_generation)) {
			addGroup(result, ControlButton.SCREENSHOTATOR_TOOLS);
		}

		switch (mode3d) {
			case AR:
				// Example: AR with VIEWER available, direct send off, web link off, a cart and
				// user captures gives RESET_AR, SWITCH_360, PHOTO, CART, PROJECT_CREATE_CAPTURE.
				addGroup(result, ControlButton.RESET_AR);
				if (AppSettings.getAvailableModes(
						context).contains(Mode3d.VIEWER)) {
					addGroup(result, ControlButton.SWITCH_360);
				}
				addGroup(result, ControlButton.PHOTO);
				if (directSendEnabled) {
					addGroup(result, ControlButton.DIRECT_SEND);
				}
				if (CacheContext.appConfiguration().features().displayWebLinkIn3d) {
					addGroup(result, ControlButton.WEB);
				}
				if (CacheContext.appConfiguration().hasCart()) {
					addGroup(result, ControlButton.CART);
				}
				if (CacheContext.appConfiguration().features().enableUserCaptures) {
					addGroup(result, ControlButton.PROJECT_CREATE_CAPTURE);
				}
				break;
			case EXPOSURE_FIX:
				addGroup(result, ControlButton.EXPOSURE_CORRECTION_CANCEL);
				break;
			case FREEZE:
				addGroup(result, ControlButton.CAPTURE_EDIT);
				addGroup(result, ControlButton.SWITCH_AR);
				addGroup(result, ControlButton.PHOTO);
				if (directSendEnabled) {
					addGroup(result, ControlButton.DIRECT_SEND);
				}
				if (CacheContext.appConfiguration().hasCart()) {
					addGroup(result, ControlButton.CART);
				}
				if (CacheContext.appConfiguration().features().enableUserCaptures) {
					addGroup(result, ControlButton.PROJECT_EDIT);
				}
				break;
			// Falls through to FREEZE_PRECOMPUTED, so a white-page freeze gets CAPTURE_EDIT
			// followed by the same list as a precomputed freeze.
			case FREEZE_WHITE_PAGE:
				addGroup(result, ControlButton.CAPTURE_EDIT);
				// falls through: the rest as a server capture's
			case FREEZE_PRECOMPUTED:
				addGroup(result, ControlButton.PHOTO);
				if (directSendEnabled) {
					addGroup(result, ControlButton.DIRECT_SEND);
				}
				if (CacheContext.appConfiguration().hasCart()) {
					addGroup(result, ControlButton.CART);
				}
				if (CacheContext.appConfiguration().features().displayProjects) {
					addGroup(result, ControlButton.PROJECT_CREATE_ROOM);
				}
				break;

			case MASK_EDITOR:
				addGroup(result, ControlButton.DRAWING_CLEAR);
				addGroup(result, ControlButton.DRAWING_UNDO);
				addGroup(result, ControlButton.DRAWING_REDO);
				break;
			// Verticality has no controls on this side; its reset and validate go to the secondary
			// groups.
			case VERTICALITY:
				break;
			case VIEWER:
				addGroup(result, ControlButton.RESET);
				if (context.getResources().getBoolean(R.bool.enable_whitepage)) {
					addGroup(result, ControlButton.WHITEPAGE_OPEN_CAMERA);
				}
				if (AppSettings.getAvailableModes(context).contains(Mode3d.AR)) {
					addGroup(result, ControlButton.SWITCH_AR);
				}
				addGroup(result, ControlButton.PHOTO);
				if (directSendEnabled) {
					addGroup(result, ControlButton.DIRECT_SEND);
				}
				if (CacheContext.appConfiguration().features().displayWebLinkIn3d) {
					addGroup(result, ControlButton.WEB);
				}
				if (CacheContext.appConfiguration().hasCart()) {
					addGroup(result, ControlButton.CART);
				}
				if (CacheContext.appConfiguration().features().displayProjects) {
					addGroup(result, ControlButton.PROJECT_CREATE_ROOM);
				}
				break;
			case WHITEPAGE_CAMERA:
			case WHITEPAGE_EDITOR:
				addGroup(result, ControlButton.WHITEPAGE_CANCEL);
				break;
			default:
				// An unknown mode is reported but not thrown; the result then holds only the
				// screenshot group, if any.
				ApplicationController.getSettings().reportError(
						ErrorReport.create(new IllegalStateException("Unknown 3D  mode")).error);
		}

		// CART is declared with -1 text and icon; these lines give it its resources on every call,
		// before the list is returned, so the buttons created from the result already use them.
		ControlButton.CART.buttonText = ProjectOpener.getStringRes(context, ProjectOpener.StringKey.A);
		ControlButton.CART.helpText = ProjectOpener.getStringRes(context, ProjectOpener.StringKey.C);
		ControlButton.CART.buttonIcon = ProjectOpener.getDrawableRes(context,
				ProjectOpener.DrawableKey.CART);

		return result;
	}

	public static List<List<ControlButton>> getSecondaryButtonGroups(final Context context, final Mode3d mode3d) {
		// Like getButtonGroups, every group holds one control; the order is the order shown in the
		// layout.
		final List<List<ControlButton>> result = new ArrayList<>(4);

		switch (mode3d) {
			case AR:
				if (CacheContext.appConfiguration().features().displayPoii) {
					addGroup(result, ControlButton.POII);
				}
				if (CacheContext.appConfiguration().features().displayPoic) {
					addGroup(result, ControlButton.POIC);
				}
				// THEMES appears in every camera and viewer mode, with POII, POIC and
				// ADD_FURNITURE only when their feature flags are on.
				addGroup(result, ControlButton.THEMES);
				if (CacheContext.appConfiguration().features().enableMultimeuble) {
					addGroup(result, ControlButton.ADD_FURNITURE);
				}
				break;
			case EXPOSURE_FIX:
				addGroup(result, ControlButton.EXPOSURE_CORRECTION_RESET);
				addGroup(result, ControlButton.EXPOSURE_CORRECTION_APPLY);
				addGroup(result, ControlButton.EXPOSURE_CORRECTION_VALIDATE);
				break;
			case FREEZE:
			case FREEZE_PRECOMPUTED:
			case FREEZE_WHITE_PAGE:
				if (CacheContext.appConfiguration().features().displayPoii) {
					addGroup(result, ControlButton.POII);
				}
				if (CacheContext.appConfiguration().features().displayPoic) {
					addGroup(result, ControlButton.POIC);
				}
				addGroup(result, ControlButton.THEMES);
				if (CacheContext.appConfiguration().features().enableMultimeuble) {
					addGroup(result, ControlButton.ADD_FURNITURE);
				}
				break;
			case MASK_EDITOR:
				addGroup(result, ControlButton.DRAWING_VALIDATE);
				break;
			case VERTICALITY:
				addGroup(result, ControlButton.RESET);
				addGroup(result, ControlButton.VERTICALITY_VALIDATE);
				break;
			case VIEWER:
				if (CacheContext.appConfiguration().features().displayPoii) {
					addGroup(result, ControlButton.POII);
				}
				if (CacheContext.appConfiguration().features().displayPoic) {
					addGroup(result, ControlButton.POIC);
				}
				addGroup(result, ControlButton.THEMES);
				if (CacheContext.appConfiguration().features().enableMultimeuble) {
					addGroup(result, ControlButton.ADD_FURNITURE);
				}
				break;
			case WHITEPAGE_CAMERA:
				addGroup(result, ControlButton.WHITEPAGE_TAKE_PHOTO);
				break;
			case WHITEPAGE_EDITOR:
				break;
			default:
				ApplicationController.getSettings().reportError(
						ErrorReport.create(new IllegalStateException("Unknown 3D  mode")).error);
		}

		// POIC is declared with -1 text and help; these assignments give it resources before the
		// caller creates its buttons.
		ControlButton.POIC.buttonText = ProjectOpener.getStringRes(context, ProjectOpener.StringKey.B);
		ControlButton.POIC.helpText = ProjectOpener.getStringRes(context, ProjectOpener.StringKey.D);

		return result;
	}

	static List<List<ControlButton>> getTopViewGroups(final Mode3d mode3d) {
		final List<List<ControlButton>> result = new ArrayList<>(1);
		// Reset before the switch, so modes without a top view and unknown modes leave it false.
		topViewVisible = false;

		switch (mode3d) {
			case AR:
			case FREEZE:
			case FREEZE_PRECOMPUTED:
			case FREEZE_WHITE_PAGE:
			case VIEWER:
				// Set only in the five modes that show the price and selection bar; SETTINGS
				// follows it when advanced settings are enabled.
				topViewVisible = true;
				addGroup(result, ControlButton.TOP_VIEW);
				if (CacheContext.appConfiguration().features().displayAdvancedSettings) {
					addGroup(result, ControlButton.SETTINGS);
				}
				break;
			case  EXPOSURE_FIX:
			case MASK_EDITOR:
			case VERTICALITY:
			case  WHITEPAGE_CAMERA:
			case WHITEPAGE_EDITOR:
				break;
			default:
				ApplicationController.getSettings().reportError(
						ErrorReport.create(new IllegalStateException("Unknown 3D  mode")).error);
		}

		return result;
	}

	static List<List<ControlButton>> createEmptyGroups(final Mode3d mode3d) {
		final List<List<ControlButton>> result = new ArrayList<>(1);

		// Every listed mode returns an empty list; the switch exists only to report modes it
		// doesn't list.
		switch (mode3d) {
			case  EXPOSURE_FIX:
			case AR:
			case FREEZE:
			case FREEZE_PRECOMPUTED:
			case FREEZE_WHITE_PAGE:
			case MASK_EDITOR:
			case VERTICALITY:
			case VIEWER:
			case  WHITEPAGE_CAMERA:
			case WHITEPAGE_EDITOR:
				break;
			default:
				ApplicationController.getSettings().reportError(
						ErrorReport.create(new IllegalStateException("Unknown 3D  mode")).error);
		}

		return result;
	}

	/*
	   Helpers
	*/

	private static void addGroup(final List<List<ControlButton>> result, final ControlButton... controlButtons) {
		// The varargs become one group, so the number of controls passed is the size of that
		// group.
		result.add(Lists.newArrayList(controlButtons));
	}

	/**
	 * Called by showControls once per listener, right after the fade-in starts.
	 */
	interface OnControlsShownListener {
		void onControlsShown();
	}

	/**
	 * Callers fill the four slots after construction; any of them can stay null for resetLayouts
	 * and showControl, but showControls needs leftLayout and findLayout and refreshLayouts need
	 * all four.
	 */
	public static final class ButtonLayouts {
		public TalrerelButtonLayout leftLayout;
		public TalrerelButtonLayout rightLayout;
		TalrerelButtonLayout topLayout;
		TalrerelButtonLayout bottomLayout;

		public ButtonLayouts() {
		}
	}

	/**
	 * Built once per top-bar view in createButton and stored as its tag; the SECTION_* constants
	 * are the keys of its three maps and run 0 to 3.
	 */
	final static class TopViewHolder {
		static final int SECTION_LABEL = 0;
		static final int SECTION_PRICE_LEGEND = 1;
		static final int SECTION_SELECTION = 2;
		static final int SECTION_SELECTION_BUTTON = 3;
		/**
		 * Holds all four sections, the checkbox row (3) included; dividers exist only for sections
		 * 0 to 2.
		 */
		private final Map<Integer, View> sectionLayouts = Maps.newHashMap();
		private final Map<Integer, View> sectionDividers = Maps.newHashMap();
		/**
		 * Written only when a section's animation ends; a missing key counts as collapsed.
		 */
		final Map<Integer, Boolean> sectionExpanded = Maps.newHashMap();

		private final CompoundButton.OnCheckedChangeListener selectionListener = CheckedChangeForwarder.getInstance();

		/** The selection toggle was switched: the configurator toggles its multiple selection. */
		static void broadcastClick(final CompoundButton view, final boolean checked) {
			// Both arguments are ignored: any switch of the checkbox sends the same multiselection
			// action.
			ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.PROJECT_TOP_MULTISELECTION);
		}

		/** A section of the top view was tapped: the configurator gets the section's action. */
		static void sendClickEvent(final TopViewHolder holder, final int section, final boolean checked) {
			// Sections 1, 0 and 2 send their fixed actions; section 3 and any other index fall to
			// the checkbox broadcast.
			switch (section) {
				case SECTION_PRICE_LEGEND:
					ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.PROJECT_TOP_PRICE);
					break;
				case SECTION_LABEL:
					ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.PROJECT_TOP_LABEL);
					break;
				case SECTION_SELECTION:
					ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.PROJECT_TOP_CURRENT_SELECTION);
					break;
				default:
					broadcastClick(holder.selectionCheckBox, checked);
			}
		}

		private final TextView label;
		private final TextView secondaryLabel;
		final TextView priceLegend;
		private final TextView selectionLabel;
		private final CheckBox selectionCheckBox;
		PriceDisplayMode currentButton;

		/**
		 * Every section and divider starts hidden (GONE) and sectionExpanded starts empty, so the
		 * first request to show a section always animates.
		 */
		private TopViewHolder(final View view) {
			sectionDividers.put(SECTION_LABEL, view.findViewById(R.id.fragment_visualization_controls_divider));
			sectionDividers.put(SECTION_PRICE_LEGEND, view.findViewById(R.id.fragment_visualization_controls_divider1));
			sectionDividers.put(SECTION_SELECTION, view.findViewById(R.id.fragment_visualization_controls_divider2));
			sectionLayouts.put(SECTION_LABEL, view.findViewById(R.id.fragment_visualization_controls_label_layout));
			sectionLayouts.put(SECTION_PRICE_LEGEND, view.findViewById(R.id.fragment_visualization_controls_price_layout));
			sectionLayouts.put(SECTION_SELECTION, view.findViewById(R.id.fragment_visualization_controls_selection_label_layout));
			sectionLayouts.put(SECTION_SELECTION_BUTTON, view.findViewById(R.id.fragment_visualization_controls_selection_activation_layout));
			label = (TextView)view.findViewById(R.id.fragment_visualization_controls_label);
			secondaryLabel = (TextView)view.findViewById(R.id.fragment_visualization_controls_secondary_label);
			priceLegend = (TextView)view.findViewById(R.id.fragment_visualization_controls_price_legend);
			selectionLabel = (TextView)view.findViewById(R.id.fragment_visualization_controls_selection_label);
			selectionCheckBox = (CheckBox)view.findViewById(R.id.fragment_visualization_controls_selection_activation);

			for (final View layout : sectionLayouts.values()) {
				layout.setVisibility(View.GONE);
			}
			for (final View divider : sectionDividers.values()) {
				divider.setVisibility(View.GONE);
			}
		}

		private void animateSection(boolean visible, int sectionIndex, Transform<Boolean> postAnimationCallback) {
			// A transition runs only when the recorded state differs from the target: a section
			// never shown (no key) with visible true gives false != true, so it animates in.
			final boolean needsTransition = (sectionExpanded.containsKey(sectionIndex) && sectionExpanded.get(sectionIndex)) != visible;
			if (needsTransition) {
				if (visible) {
					// When showing, the content is set right away without animation (callback gets
					// true), so the section expands with its final text.
					postAnimationCallback.apply(true);
				}

				final View sectionLayout = sectionLayouts.get(sectionIndex);
				// Counts expanded sections: showing while another is open (1 > 0) widens the bar
				// in place; hiding the only open one (1 > 1 is false) slides the bar up instead.
				final boolean hasExpandedSections = Collections.frequency(sectionExpanded.values(), true) > (visible ? 0 : 1);

				// Initialize animation
				final ViewUtils.AnimationType baseAnimation;
				if (visible) {
					baseAnimation = hasExpandedSections ? ViewUtils.AnimationType.EXPAND_WIDTH_NO_CONTENT : ViewUtils.AnimationType.FROM_SIDE_VERTICAL;
				} else {
					baseAnimation = hasExpandedSections ? ViewUtils.AnimationType.COLLAPSE_WIDTH : ViewUtils.AnimationType.TO_THE_TOP;
				}

				// Instantly put the section in the start state of the animation
				final List<ViewUtils.AnimationType> additionalAnimations;
				// Showing animations first get fixed start states applied instantly; hiding
				// animations start from the section as it is.
				switch (baseAnimation) {
					case EXPAND_WIDTH:
					case EXPAND_WIDTH_NO_CONTENT:
						additionalAnimations = Lists.newArrayList(
								ViewUtils.AnimationType.FROM_SIDE_VERTICAL, ViewUtils.AnimationType.COLLAPSE_WIDTH
						);
						break;
					case FROM_SIDE_VERTICAL:
						additionalAnimations = Lists.newArrayList(
								ViewUtils.AnimationType.EXPAND_WIDTH, ViewUtils.AnimationType.TO_THE_TOP
						);
						break;
					default:
						additionalAnimations = Lists.newArrayList();
				}
				for (final ViewUtils.AnimationType animationType : additionalAnimations) {
					final ViewUtils.AlphaTransition instantTransition = ViewUtils.AlphaTransition.create(sectionLayout, animationType);
					instantTransition.callback = ViewUtils.AnimationCallback.INSTANT;
					instantTransition.start();
				}

				// Dividers are updated for the target state before the animation so they don't
				// wait 400 ms.
				updateSectionVisibility(sectionIndex, visible);

				// Do animation
				final ViewUtils.AlphaTransition transition = ViewUtils.AlphaTransition.create(
						sectionLayout,
						baseAnimation
				);
				transition.interpolator = new DecelerateInterpolator(0.5f);
				transition.duration = 400L;
				// The state is recorded only here, at the end, and the dividers are recomputed
				// from it.
				transition.endAction = () -> {
					sectionExpanded.put(sectionIndex, visible);
					updateSectionVisibility(sectionIndex, visible);
				};
				transition.start();
			} else if (visible) {
				postAnimationCallback.apply(false);
			}
		}

		final void setSecondaryLabel(boolean animate, final String label) {
			// The boolean passed as animate is the target visibility handed to animateSection; the
			// text is applied only when the section ends up shown.
			animateSection(animate, SECTION_PRICE_LEGEND, visible -> {
				// Setting null, or setting while the section appears, writes the text directly;
				// changing an already visible label animates the text change.
				if (!visible && label != null) {
					ViewUtils.setTextAnimated(
							secondaryLabel,
							label);
				} else {
					secondaryLabel.setText(label);
				}
			});
		}

		final void setLabel(boolean animate, final String label) {
			animateSection(animate, SECTION_LABEL, visible -> {
				if (!visible && label != null) {
					ViewUtils.setTextAnimated(
							TopViewHolder.this.label,
							label);
				} else {
					TopViewHolder.this.label.setText(label);
				}
			});
		}

		final void setSelectionLabel(boolean animate, final String label) {
			animateSection(animate, SECTION_SELECTION, visible -> {
				if (!visible && label != null) {
					ViewUtils.setTextAnimated(
							selectionLabel,
							label);
				} else {
					selectionLabel.setText(label);
				}
			});
		}

		final void setSelectionChecked(boolean animate, final boolean checked) {
			animateSection(animate, SECTION_SELECTION_BUTTON, visible -> {
				// The listener is detached during setChecked so this change made by code sends no
				// multiselection action.
				selectionCheckBox.setOnCheckedChangeListener(null);
				selectionCheckBox.setChecked(checked);
				selectionCheckBox.setOnCheckedChangeListener(selectionListener);
			});
		}

		// Shows a divider after every visible section but the last one
		private void updateSectionVisibility(int section, boolean animated) {
			// The changed section counts by its target value, the others by sectionExpanded;
			// indices 0 to 3 are checked in order.
			final List<Integer> visibleSections = Lists.newArrayList();
			for (int sectionIndex = 0; sectionIndex <= SECTION_SELECTION_BUTTON; sectionIndex++) {
				if (sectionIndex == section ? //
						animated : //
						sectionExpanded.containsKey(sectionIndex) && sectionExpanded.get(sectionIndex)) {
					visibleSections.add(sectionIndex);
				}
			}

			// Dropping the last visible section means no divider follows it: with sections 0 and 2
			// visible only divider 0 shows; with 2 and 3 visible, divider 2 shows.
			if (!visibleSections.isEmpty()) {
				visibleSections.remove(visibleSections.size() - 1);
			}

			// Every divider is set explicitly, so one from a section that was hidden is turned off
			// again.
			for (final Map.Entry<Integer, View> sectionDivider : sectionDividers.entrySet()) {
				sectionDivider.getValue().setVisibility(
						visibleSections.contains(sectionDivider.getKey()) ? View.VISIBLE : View.GONE
				);
			}
		}

		enum PriceDisplayMode {
			INDICATIVE_PRICE_SIMPLE, INDICATIVE_PRICE_VARIANTS
		}
	}

	/**
	 * Each constant names the layout createButton inflates; createButton casts and looks up views
	 * by ids that layout must contain.
	 */
	private enum ButtonType {
		BASIC(R.layout.fragment_visualization_controls_basic),
		BASIC_COUNT(R.layout.fragment_visualization_controls_count),
		ICON(R.layout.fragment_visualization_controls_icon),
		ICON_EMPHASIS(R.layout.fragment_visualization_controls_icon_emphasis),
		TOP_VIEW(R.layout.fragment_visualization_controls_price),
		ROUND(R.layout.fragment_visualization_controls_round),
		ROUND_BIG_ICON(R.layout.fragment_visualization_controls_round_big_icon),
		ROUND_COUNTER(R.layout.fragment_visualization_controls_round_counter),
		TRACKING_BUTTON(R.layout.fragment_visualization_controls_trackingbutton),;

		private final int layoutId;

		ButtonType(final int layout) {
			this.layoutId = layout;
		}
	}

	/**
	 * Each constant fixes a control's layout type, text, icon, tap action, help text, tints and
	 * starting enabled state; the same constant is shared by every button made from it.
	 */
	public enum ControlButton {
		ADD_FURNITURE(
				ButtonType.ROUND,
				R.string.button_add_furniture_help,
				R.drawable.ic_action_add,
				ActionSource.ActionType.ADD_FURNITURE,
				R.string.button_add_furniture_help,
				R.color.button_themable_neutral_top_color,
				R.color.buttons_themable_neutral_background,
				true
		),
		/**
		 * Text and icon are -1 until getButtonGroups fills them from ProjectOpener.
		 */
		CART(
				ButtonType.ICON_EMPHASIS, -1, -1, ActionSource.ActionType.CART, -1
		),
		CAPTURE_EDIT(
				ButtonType.ICON, R.string.button_capture_edit, R.drawable.ic_edit, ActionSource.ActionType.EDIT_CAPTURE, R.string.button_capture_edit_help
		),
		DIRECT_SEND(
				ButtonType.ICON_EMPHASIS,
				R.string.button_direct_project_send,
				R.drawable.ic_send,
				ActionSource.ActionType.DIRECT_SEND,
				R.string.button_direct_project_send_help
		),
		DRAWING_CLEAR(
				ButtonType.ICON,
				R.string.button_drawing_clear,
				R.drawable.ic_delete,
				ActionSource.ActionType.DRAWING_CLEAR,
				R.string.button_drawing_clear_help
		),
		DRAWING_VALIDATE(
				ButtonType.ICON,
				R.string.button_drawing_validate,
				R.drawable.ic_save,
				ActionSource.ActionType.DRAWING_VALIDATE,
				R.string.button_drawing_validate_help
		),
		DRAWING_REDO(
				ButtonType.ICON,
				R.string.button_drawing_redo,
				R.drawable.ic_redo,
				ActionSource.ActionType.DRAWING_REDO,
				R.string.button_drawing_redo_help
		),
		DRAWING_UNDO(
				ButtonType.ICON,
				R.string.button_drawing_undo,
				R.drawable.ic_undo,
				ActionSource.ActionType.DRAWING_UNDO,
				R.string.button_drawing_undo_help
		),
		EXPOSURE_CORRECTION_APPLY(
				ButtonType.ICON,
				R.string.button_exposure_fix_apply,
				R.drawable.ic_exposure,
				ActionSource.ActionType.EXPOSURE_FIX_APPLY,
				R.string.button_exposure_fix_apply_help
		),
		EXPOSURE_CORRECTION_CANCEL(
				ButtonType.ICON,
				R.string.button_exposure_fix_cancel,
				R.drawable.ic_delete,
				ActionSource.ActionType.EXPOSURE_FIX_CANCEL,
				R.string.button_exposure_fix_cancel_help
		),
		EXPOSURE_CORRECTION_RESET(
				ButtonType.ICON,
				R.string.button_exposure_fix_reset,
				R.drawable.ic_track,
				ActionSource.ActionType.EXPOSURE_FIX_RESET,
				R.string.button_exposure_fix_reset_help
		),
		EXPOSURE_CORRECTION_VALIDATE(
				ButtonType.ICON,
				R.string.button_exposure_fix_validate,
				R.drawable.ic_save,
				ActionSource.ActionType.EXPOSURE_FIX_VALIDATE,
				R.string.button_exposure_fix_validate_help
		),
		/**
		 * Text and help are -1 until getSecondaryButtonGroups fills them; the icon is tinted, the
		 * background is not.
		 */
		POIC(
				ButtonType.ICON,
				-1,
				R.drawable.ic_config_accessories,
				ActionSource.ActionType.POIC,
				-1,
				R.color.icons_tint_darker_no_pressed,
				-1,
				true
		),
		POII(
				ButtonType.ICON,
				R.string.button_poii,
				R.drawable.ic_poii,
				ActionSource.ActionType.POII,
				R.string.button_poii_help,
				R.color.icons_tint_darker_no_pressed,
				-1,
				true
		),
		SCREENSHOTATOR_TOOLS(
				ButtonType.ICON,
				R.string.button_screenshotator,
				R.drawable.ic_edit,
				ActionSource.ActionType.SCREENSHOTATOR_TOOLS_OPENING,
				R.string.button_screenshotator_help
		),
		/**
		 * Text, icon and action are unused, since createButton's TOP_VIEW case reads none of them.
		 */
		TOP_VIEW(
				ButtonType.TOP_VIEW, 0, 0, null, -1
		),
		PROJECT_CREATE_CAPTURE(
				ButtonType.ROUND,
				R.string.button_capture_take_help,
				R.drawable.ic_action_pause,
				ActionSource.ActionType.PROJECT_CREATE,
				R.string.button_capture_take_help,
				R.color.button_themable_neutral_top_color,
				R.color.buttons_themable_neutral_background,
				true
		),
		PROJECT_CREATE_ROOM(
				ButtonType.ROUND,
				R.string.button_project_create_help,
				R.drawable.ic_action_projects,
				ActionSource.ActionType.PROJECT_CREATE,
				R.string.button_project_create_help,
				-1,
				-1,
				true
		),
		PROJECT_EDIT(
				ButtonType.ROUND,
				R.string.button_project_edit_help,
				R.drawable.ic_action_edit,
				ActionSource.ActionType.PROJECT_EDIT,
				R.string.button_project_edit_help,
				-1,
				-1,
				true
		),
		REMOVE_FURNITURE(
				ButtonType.ROUND,
				R.string.button_remove_furniture,
				R.drawable.ic_action_remove,
				ActionSource.ActionType.REMOVE_FURNITURE,
				R.string.button_remove_furniture_help,
				R.color.button_cancel_top_color,
				R.color.buttons_background_cancel,
				true
		),
		REPLACE_FURNITURE(
				ButtonType.ROUND,
				R.string.button_replace_furniture,
				R.drawable.ic_action_replace,
				ActionSource.ActionType.REPLACE_FURNITURE,
				R.string.button_replace_furniture_help,
				R.color.button_themable_neutral_top_color,
				R.color.buttons_themable_neutral_background,
				true
		),
		RESET(
				ButtonType.ICON,
				R.string.button_reset,
				R.drawable.ic_track,
				ActionSource.ActionType.RESET,
				R.string.button_reset_help
		),
		RESET_AR(
				ButtonType.TRACKING_BUTTON,
				R.string.button_ar_reset,
				R.drawable.ic_track,
				ActionSource.ActionType.RESET,
				R.string.button_ar_reset_help
		),
		/**
		 * Icon 0 leaves the top compound drawable empty, so the settings button shows text only.
		 */
		SETTINGS(
				ButtonType.BASIC, R.string.button_settings, 0, ActionSource.ActionType.SETTINGS, -1
		),
		SWITCH_360(
				ButtonType.ICON,
				R.string.button_switch_to_360,
				R.drawable.ic_switch_360, ActionSource.ActionType.SWITCH_3D,
				R.string.button_switch_help
		),
		SWITCH_AR(
				ButtonType.ICON,
				R.string.button_switch_to_cam,
				R.drawable.ic_switch_cam,
				ActionSource.ActionType.SWITCH_3D,
				R.string.button_switch_help
		),
		THEMES(
				ButtonType.ICON,
				R.string.button_themes,
				R.drawable.ic_config_shades, ActionSource.ActionType.THEMES,
				R.string.button_themes_help
		),
		PHOTO(
				ButtonType.ICON,
				R.string.button_photo,
				R.drawable.ic_photo, ActionSource.ActionType.PHOTO,
				R.string.button_photo_help
		),
		VERTICALITY_VALIDATE(
				ButtonType.ICON,
				R.string.button_verticality_validate,
				R.drawable.ic_save,
				ActionSource.ActionType.VERTICALITY_VALIDATE,
				R.string.button_verticality_validate_help
		),
		WEB(
				ButtonType.ICON,
				R.string.button_web,
				R.drawable.ic_web,
				ActionSource.ActionType.WEB,
				R.string.button_web_help
		),
		WHITEPAGE_OPEN_CAMERA(
				ButtonType.ICON,
				R.string.button_whitepage_open_camera,
				R.drawable.ic_whitepage,
				ActionSource.ActionType.WHITEPAGE_OPEN_CAMERA,
				R.string.button_whitepage_open_camera_help
		),
		WHITEPAGE_TAKE_PHOTO(
				ButtonType.ROUND_BIG_ICON,
				R.string.button_whitepage_take_photo_help,
				R.drawable.ic_photo,
				ActionSource.ActionType.WHITEPAGE_TAKE_PHOTO,
				R.string.button_whitepage_take_photo_help,
				-1,
				R.color.buttons_background_opaque,
				true
		),
		WHITEPAGE_CANCEL(
				ButtonType.ICON,
				R.string.button_whitepage_cancel,
				R.drawable.ic_action_close,
				ActionSource.ActionType.WHITEPAGE_CANCEL,
				R.string.button_whitepage_cancel_help,
				R.color.button_cancel_stronger_top_color,
				R.color.buttons_background_cancel_stronger,
				true
		);

		private final ButtonType type;
		/**
		 * Text, icon and help are not final because getButtonGroups and getSecondaryButtonGroups
		 * overwrite them for CART and POIC at run time.
		 */
		private int buttonText;
		private int buttonIcon;
		private final ActionSource.ActionType buttonInput; // Input sent to the controller when the button is clicked
		private int helpText;

		/**
		 * Color resource ids; createButton treats any negative value as no override.
		 */
		private final int drawableTintOverride;
		private final int backgroundTintOverride;

		/**
		 * Applied with setEnabled on each new button; every constant here passes true, directly or
		 * through the short constructor.
		 */
		private final boolean defaultState;

		/**
		 * @param textResId                Text of the button
		 * @param iconResId                Icon of the button
		 * @param helpText                 Text of the help label. -1 for none
		 * @param drawableTintOverride     Color resource tinting the icon. -1 for none
		 * @param backgroundTintOverride   Color resource tinting the background. -1 for none
		 */
		ControlButton(
				ButtonType type,
				int textResId,
				int iconResId,
				ActionSource.ActionType input,
				int helpText,
				int drawableTintOverride,
				int backgroundTintOverride,
				boolean defaultState) {
			this.type = type;
			this.buttonText = textResId;
			this.buttonIcon = iconResId;
			this.buttonInput = input;
			this.helpText = helpText;
			this.drawableTintOverride = drawableTintOverride;
			this.backgroundTintOverride = backgroundTintOverride;
			this.defaultState = defaultState;
		}

		ControlButton(ButtonType type, int textResId, int iconResId, ActionSource.ActionType input, int helpText) {
			// The short form means no tint overrides and enabled by default.
			this(type, textResId, iconResId, input, helpText, -1, -1, true);
		}
	}

}
