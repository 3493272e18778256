/*
 * Contract for loading and applying part choices for themes, accessories and shades, with the
 * serializable value types passed between its methods. Targets from the create and resolve methods
 * go to the load methods, which asynchronously return selections as a PartSelectionSummary,
 * choices as PartChooserPair lists, or totals, all as Rx Maybe or Single. applyChoice and
 * applyChoiceToAll then write a chosen item to one or several configurations. Summaries pick a
 * subtitle from their selections, and pairs order and compare by their chosen item alone.
 */
package com.talrerel.osmose.core.app.toolbox;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface PartChooserRepository {
	PartChooserRepository.ConfigurationQuery createThemeTarget();

	PartChooserRepository.ConfigurationQuery resolveItemTarget(
			OverlayTracker.Tooltip tooltip,
			Configuration configuration
	);

	PartChooserRepository.ConfigurationRequest createAccessoryTarget(
			final Accessory accessory,
			final long accessoryIndex
	);

	Maybe< PartSelectionSummary > loadTargetOptions(
			PartChooserRepository.ConfigurationRequest target,
			Configuration configuration
	);

	Single< Long > computeThemeTotal(
			Optional< List< List< Long > > > themeIds,
			Optional< String > shadeResourceName
	);

	Single<List<SearchItem>> loadSearchItems(Configuration configuration, int line);

	Single< List< PartChooserPair > > loadAccessoryChoices(
			List< PartChooserRepository.PartSelection > target,
			Configuration configuration
	);

	Single< Long > computeAccessoryTotal(
			final List< PartSelection > target,
			final Configuration configuration,
			final Optional< List< List< Long > > > themeIds,
			final Optional< String > shadeResourceName
	);

	Single< List< PartChooserPair > > loadShadeChoices(
			final List< PartSelection > target,
			final Configuration configuration,
			Optional< List< List< Long > > > themeIds,
			Optional< String > shadeResourceName,
			Optional< BigDecimal > shadeAccessoryId
	);

	List< PartChooserPair > attachPhotos(
			final Collection< ? extends PartChooserItem > partChooserItems,
			final List< PartChooserPair > pairs
	);

	void applyChoice(
			final PartChooserItem choosenItem,
			final List< PartChooserRepository.PartSelection > targetedPartSelections,
			Configuration configuration
	);

	void applyChoiceToAll(
			final PartChooserItem choosenItem,
			final List< PartChooserRepository.PartSelection > targetedPartSelections,
			final List< Configuration > configurations
	);

	Maybe< PartSelectionSummary > loadShadeOptions(
			PartChooserRepository.ConfigurationRequest target,
			Configuration configuration
	);

	Single<List<SearchItem>> loadFirstSearchItems();

	Single< List< PartChooserPair > > loadThemeChoices(
			Optional< List< List< Long > > > themeIds,
			Optional< String > shadeResourceName
	);

	List< PartChooserItem > findAccessoryItems(
			List< PartSelection > themeSelections,
			Configuration firstConfiguration
	);

	Maybe< PartSelectionSummary > loadThemeOptions();

	List< PartChooserItem > findShadeItems(
			final List< PartSelection > targetedPartSelections,
			final Configuration configuration
	);

	List< PartChooserItem > findThemeItems();

	/**
	 * Bundles a scope and an index with a request; the request starts as an empty
	 * ConfigurationRequest, so a new query never holds a null request.
	 */
	final class ConfigurationQuery implements Serializable {
		public ConfigurationQuery.ItemScope scope;
		public int index;
		public PartChooserRepository.ConfigurationRequest request = new PartChooserRepository.ConfigurationRequest();

		public enum ItemScope {
			ACCESSORIES,
			ACCESSORY_SHADES,
			STRUCTURE_SHADES,
			THEMES,
			BOTH,
		}
	}

	final class ConfigurationRequest implements Serializable {
		public PartChooserRepository.ConfigurationRequest.ItemKind kind;
		public Object target;
		public long parentId, itemId;
		/**
		 * Both lists start empty and are final, so callers add to them rather than replace them;
		 * ids stays null until it is assigned.
		 */
		public final List< PartInstance.PartTarget > targets = Lists.newArrayList();
		public final List< Pair< String, String > > pairs = Lists.newArrayList();
		public ArrayList< Long > ids;
		public boolean flag;

		/**
		 * Maps each target to its targetForCompatibility string in order; no targets gives an
		 * empty list.
		 */
		public final List< String > compatibilityTargets() {
			final List< String > strings = Lists.newArrayListWithExpectedSize( targets.size() );
			for (final PartInstance.PartTarget target : targets) {
				strings.add( target.targetForCompatibility() );
			}
			return strings;
		}

		public enum ItemKind {
			ACCESSORY,
			CONFIGURATION,
			STRUCTURE,
		}
	}

	/**
	 * Built only through the static factories below, since the constructor is private; the three
	 * factories differ in how they choose the subtitle.
	 */
	final class PartSelectionSummary implements Serializable {

		public final List< PartSelection > selections;
		public final Optional< String > subtitle;

		/**
		 * Takes the subtitle from the first selection and falls back to its name only when it is
		 * the sole selection. For example, two selections whose first is named Oak and has no
		 * subtitle give an absent subtitle, while Oak alone gives Oak; an empty list gives absent.
		 */
		static PartSelectionSummary of( final List< PartSelection > selections ) {
			final Optional< String > subtitle;
			if (selections.isEmpty()) {
				subtitle = Optional.absent();
			} else {
				subtitle = subtitleOf( selections.get( 0 ), selections.size() == 1 );
			}
			return new PartSelectionSummary( selections, subtitle );
		}

		/**
		 * The given subtitle is used only for two or more selections; a single selection uses its
		 * own subtitle or name, and none gives absent. For example, size 3 keeps the argument,
		 * while size 1 ignores it.
		 */
		static PartSelectionSummary of( final List< PartSelection > selections, final Optional< String > subtitle ) {
			final Optional< String > subtitle_2;
			final int size = selections.size();
			if (size > 1) {
				subtitle_2 = subtitle;
			} else if (size == 1) {
				subtitle_2 = subtitleOf( selections.get( 0 ), true );
			} else {
				subtitle_2 = Optional.absent();
			}
			return new PartSelectionSummary( selections, subtitle_2 );
		}

		/**
		 * Keeps the subtitle exactly as given for any number of selections, including none.
		 */
		static PartSelectionSummary direct( final List< PartSelection > selections, final Optional< String > subtitle ) {
			return new PartSelectionSummary( selections, subtitle );
		}

		/**
		 * Falls back to the name only when looseNaming is set and selection.subtitle.isPresent() is false.
		 * A null or empty name gives no subtitle.
		 */
		private static Optional< String > subtitleOf( final PartSelection selection, final boolean looseNaming ) {
			final Optional< String > subtitle;
			if (selection.subtitle.isPresent() || !looseNaming) {
				subtitle = selection.subtitle;
			} else {
				final String name = selection.name;
				if (name != null && !name.isEmpty()) {
					subtitle = Optional.of( name );
				} else {
					subtitle = Optional.absent();
				}
			}
			return subtitle;
		}

		private PartSelectionSummary(
				final List< PartSelection > selections,
				final Optional< String > subtitle
		) {
			this.selections = selections;
			this.subtitle = subtitle;
		}
	}

	final class PartSelection implements Serializable {
		public final int index;
		public final List< PartInstance > instances;
		public final String name;
		public final Optional< String > subtitle;
		public final boolean enabled;

		/**
		 * Stores the instances list as passed, so the selection shares it with its creator.
		 */
		PartSelection(
				final int index,
				final List< PartInstance > instances,
				final String name,
				final Optional< String > subtitle,
				boolean enabled
		) {
			this.index = index;
			this.instances = instances;
			this.name = name;
			this.subtitle = subtitle;
			this.enabled = enabled;
		}
	}

	/**
	 * compareTo, equals and hashCode all look only at item, so pairs with the same item but a
	 * different selection or item list count as equal and sort together.
	 */
	final class PartChooserPair implements Serializable, Comparable {
		public final Optional< PartSelection > selection;
		public final Optional< PartChooserItem > item;
		public final List< PartChooserItem > items;

		@Override
		public final int compareTo(
				final Object o
		) {
			// An argument of any other type throws ClassCastException.
			final PartChooserPair thatPair = (PartChooserPair) o;
			return Comparisons.compareOptionals( item, thatPair.item );
		}

		public PartChooserPair(
				final Optional< PartSelection > selection,
				final Optional< PartChooserItem > item,
				final List< PartChooserItem > items
		) {
			this.selection = selection;
			this.item = item;
			this.items = items;
		}

		@Override
		public final boolean equals(
				final Object o
		) {
			final boolean result;
			if (this == o) {
				result = true;
			} else if (o == null || getClass() != o.getClass()) {
				result = false;
			} else {
				final PartChooserPair that = (PartChooserPair) o;
				result = Comparisons.equal( item, that.item );
			}
			return result;
		}

		@Override
		public final int hashCode() {
			// Hashes item alone, matching equals.
			return Comparisons.hash( 0, item );
		}
	}
}
