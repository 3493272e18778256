/*
 * Builds the project form's inputs and ties them to a map from field to EditText that the caller
 * owns and all three methods share. addFields must run first to fill that map.
 * addSubscriptionsInfo then loads the stored project tags in the background and, on the main
 * thread, gives each category field's autocomplete its sorted tag names. updateProject finally
 * reads the trimmed text of each mapped view back into the builder, in the map's iteration order.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.view.ScreenView;
import com.talrerel.osmose.android.util.views.InputFactory;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.data.project.ProjectBuilder;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.persistence.TagStore;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The fields of the project form: one input per field, filled from the project, proposing the
 * names of the stored project tags, and read back into a ProjectBuilder.
 */
public final class ProjectFormUtils {

	/** A project's editable value: its name or the tag of a category. */
	public enum Field {
		/**
		 * NAME has no tag category, so its value is the project name itself; CUSTOMER reads and
		 * writes the CUSTOMER_NAME tag.
		 */
		NAME(R.string.project_form_name, Optional.absent()),
		CUSTOMER(R.string.project_form_customer, Optional.of(LocalTag.ProjectTagCategory.CUSTOMER_NAME));

		final int hintRes;
		final Optional<LocalTag.ProjectTagCategory> category;

		Field(final int hintRes, final Optional<LocalTag.ProjectTagCategory> category) {
			this.hintRes = hintRes;
			this.category = category;
		}

		/**
		 * A category field shows the name of the project's first tag of that category, or an empty
		 * string when there is none.
		 */
		String valueOf(final Project project) {
			return category.isPresent()
				? (project.firstTagOfCategory(category.get()).isPresent() ? project.firstTagOfCategory(category.get()).get().name() : "")
				: project.name();
		}
	}

	public static void addFields(final Project project, final Map<Field, EditText> fieldViews,
								 final LayoutInflater inflater, final ViewGroup container, final boolean withIcons) {
		// One autocomplete input per constant, in declaration order; calling again with the same
		// map replaces the stored views.
		for (final Field field : Field.values()) {
			final InputFactory.InputHolder input = InputFactory.createInput(inflater, container,
				inflater.getContext().getString(field.hintRes), withIcons, InputFactory.InputType.AUTOCOMPLETE_TEXT);
			input.editText.setText(field.valueOf(project));
			container.addView(input.view);
			fieldViews.put(field, input.editText);
		}
	}

	/** Loads the stored project tags and proposes their names in the field of their category. */
	public static void addSubscriptionsInfo(final SubscriptionRegistry subscriptions, final Context context,
											final Project project, final Map<Field, EditText> fieldViews,
											final ScreenView screenView) {
		// Tags are read on the io scheduler and applied on the main thread, since the adapters are
		// set on views; a failure goes to screenView.
		subscriptions.track("ProjectFormTags",
			Single.<List<LocalTag>>create(emitter -> TagStore.emitTagsOfType(CacheContext.tagStore(), Taggable.TaggableType.PROJECT, emitter))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(tags -> {
					for (final Map.Entry<Field, EditText> entry : fieldViews.entrySet()) {
						// NAME never gets suggestions, and a category field whose view is not an
						// AutoCompleteTextView is skipped.
						if (entry.getKey().category.isPresent() && entry.getValue() instanceof AutoCompleteTextView) {
							// The TreeSet sorts and drops duplicates: tag names b, a, b give the
							// suggestions a, b.
							final TreeSet<String> names = new TreeSet<>();
							for (final LocalTag tag : tags) {
								if (entry.getKey().category.get().dbValue.equals(tag.category())) {
									names.add(tag.name());
								}
							}
							((AutoCompleteTextView) entry.getValue()).setAdapter(
								new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, names.toArray(new String[0])));
						}
					}
				}, error -> screenView.onError(ErrorReport.of(error).report)));
	}

	/** The builder gets the project and the typed values. */
	public static void updateProject(final ProjectBuilder projectBuilder, final Project project,
									 final Map<Field, EditText> fieldViews) {
		// The builder is seeded from the project before the typed values are set on top of it.
		projectBuilder.from(project);
		for (final Map.Entry<Field, EditText> entry : fieldViews.entrySet()) {
			// Whitespace is trimmed, and an empty field is passed on as an empty string.
			final String value = entry.getValue().getText().toString().trim();
			if (entry.getKey().category.isPresent()) {
				projectBuilder.tag(entry.getKey().category.get(), value);
			} else {
				projectBuilder.name(value);
			}
		}
	}
}
