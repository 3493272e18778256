/*
 * Builds the recap of one configured product inside a project. The constructor turns a
 * Configuration into a sorted list of display items: a furniture line, merged shade lines with
 * their header, and merged accessory lines with their header. The view also carries a quantity, an
 * id and its position within the project. Lines are merged through
 * ConfigurationViewPart.canBeMergedWith and addCount, and items are recognised by their
 * ProjectRecapDetailType. Price, photo, equality, hashing and ordering come from the project,
 * configuration, quantity and position, never from the id or the items.
 */
package com.talrerel.osmose.core.model.objects.runtime.views.project;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewAccessoryHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewFurniture;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewPart;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration.ConfigurationViewShadeHeader;
import com.talrerel.osmose.core.model.objects.runtime.views.configuration._ConfigurationViewItem;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.util.Comparisons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectRecapView implements Serializable, Comparable<ProjectRecapView> {

    /**
     * Stays -1 until setId is called; equals, hashCode and compareTo ignore it.
     */
    private long id = -1;
    /**
     * Defaults to ALONE, the only position for which mainPhoto uses the project's own photo.
     */
    private ProjectRecapItemPosition projectPosition = ProjectRecapItemPosition.ALONE;
    private final Configuration configuration;
    private final Project project;
    private final List<_ConfigurationViewItem> items;
    /**
     * Multiplier for totalPrice; starts at 1 so a new view prices one unit.
     */
    private int quantity = 1;

    public ProjectRecapView(final Configuration configuration, final Project project) {
        super();
        this.configuration = configuration;
        this.project = project;
        // Capacity covers one line per accessory plus the furniture line and one header. It is
        // only a starting size and grows if shades add more.
        items = new ArrayList<>(configuration.accessories().size() + 2);
        // Without furniture the list stays empty, so no furniture, shades or accessories are
        // shown.
        if (!configuration.hasFurniture()) {
            // No furniture for this configuration.
            return;
        }
        items.add(new ConfigurationViewFurniture(configuration));
        // With furniture but no structure, only the furniture line is kept and shades and
        // accessories are skipped; the one-item list needs no sorting.
        if (configuration.structure() == null) {
            return;
        }
        if (!configuration.shades().isEmpty()) {
            // Shades
            final List<Long> shadeIds = Lists.newArrayList();
            // Becomes true once a shade id differs from one seen before, that is, when the
            // configuration holds at least two distinct shades, visible or not. For ids 4, 4, 7
            // the loop stops at 7.
            boolean hasDifferentShades = false;
            for (final Shade shade : configuration.shades().values()) {
                if (!shadeIds.isEmpty() && !shadeIds.contains(shade.id())) {
                    hasDifferentShades = true;
                    break;
                }
                shadeIds.add(shade.id());
            }
            final List<Shade> displayableShades = Lists.newArrayList();
            for (final Shade shade : configuration.shades().values()) {
                // Hidden shades still count for hasDifferentShades above, but they get no line and
                // stay out of the header's list.
                if (!shade.isUserVisible()) {
                    continue;
                }
                displayableShades.add(shade);
                final long parentId = shade.relationship().location().parentId;
                final Optional<Accessory> optParent = configuration.accessoryForInstanceId(parentId);
                final InstanceState instanceState = new InstanceState();
                final ShadeOpacityStyle shadeOpacityStyle;
                final ShadeRotationStyle shadeRotationStyle;
                // A parent id of -1 means the shade is placed on the structure itself.
                if (parentId == -1L) {
                    shadeOpacityStyle = configuration.structure().shadeOpacityStyle();
                    shadeRotationStyle = configuration.structure().shadeRotationStyle();
                } else if (optParent.isPresent()) {
                    shadeOpacityStyle = optParent.get().shadeOpacityStyle();
                    shadeRotationStyle = optParent.get().shadeRotationStyle();
                } else {
                    shadeOpacityStyle = ShadeOpacityStyle.DEACTIVATED;
                    shadeRotationStyle = ShadeRotationStyle.DEACTIVATED;
                }
                // The shade's instance state is built from the user modifications stored for its
                // parent instance, read through the parent's opacity and rotation styles.
                instanceState.loadUserModifications(configuration.instanceState(parentId), shadeOpacityStyle, shadeRotationStyle);
                final ConfigurationViewPart shadeItem = new ConfigurationViewPart(shade, configuration, Optional.of(instanceState), optParent);
                // Which accessory carries a shade is only shown when the configuration has
                // differing shades and this shade has an accessory parent.
                shadeItem.setDisplayAccessoryDetails(hasDifferentShades && optParent.isPresent());
                boolean addItem = true;
                // Aggregates if possible
                for (_ConfigurationViewItem item : items) {
                    // Only an existing SHADE line that accepts the new part absorbs it, and its
                    // count grows through addCount. The first match wins, so at most one line
                    // grows per shade.
                    if (item.getType() != ProjectRecapDetailType.SHADE || !((ConfigurationViewPart) item).canBeMergedWith(shadeItem)) {
                        continue;
                    }
                    ((ConfigurationViewPart) item).addCount(optParent);
                    // A merged line that now includes a shade with no accessory parent stops
                    // showing accessory details.
                    if (!optParent.isPresent()) {
                        ((ConfigurationViewPart) item).setDisplayAccessoryDetails(false);
                    }
                    addItem = false;
                    break;
                }
                if (addItem) {
                    items.add(shadeItem);
                }
            }
            // The shade header is added whenever the configuration has shades, even if none is
            // user visible, in which case its list is empty.
            items.add(new ConfigurationViewShadeHeader(configuration, displayableShades));
        }
        if (!configuration.accessories().isEmpty()) {
            // Unlike shades, the accessory header is only added when at least one accessory is
            // user visible.
            boolean shouldAddHeader = false;
            // Accessories
            final List<Accessory> displayableAccessories = Lists.newArrayList();
            for (final Accessory accessory : configuration.accessories().values()) {
                if (!accessory.isUserVisible()) {
                    continue;
                }
                shouldAddHeader = true;
                displayableAccessories.add(accessory);
                final Optional<Accessory> optParent = configuration.accessoryForInstanceId(accessory.relationship().location().parentId);
                final ConfigurationViewPart accessoryItem = new ConfigurationViewPart(accessory, configuration, optParent);
                // Accessory lines always show their parent details, however many distinct
                // accessories exist.
                accessoryItem.setDisplayAccessoryDetails(true);
                boolean addItem = true;
                // Aggregates if possible
                for (_ConfigurationViewItem item : items) {
                    if (item.getType() != ProjectRecapDetailType.ACCESSORY || !((ConfigurationViewPart) item).canBeMergedWith(accessoryItem)) {
                        continue;
                    }
                    ((ConfigurationViewPart) item).addCount(optParent);
                    addItem = false;
                    break;
                }
                if (addItem) {
                    items.add(accessoryItem);
                }
            }
            if (shouldAddHeader) {
                items.add(new ConfigurationViewAccessoryHeader(configuration, displayableAccessories));
            }
        }
        // Final order comes from the items' own natural ordering, not from the order in which they
        // were added above.
        Collections.sort(items);
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public ProjectRecapItemPosition projectPosition() {
        return projectPosition;
    }

    public void setProjectPosition(final ProjectRecapItemPosition projectPosition) {
        this.projectPosition = projectPosition;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Project project() {
        return project;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this view's items.
     */
    public List<_ConfigurationViewItem> getItems() {
        return items;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(final int quantity) {
        this.quantity = quantity;
    }

    /**
     * Multiplies the configuration total by the quantity; a total of 120.50 with quantity 3 gives
     * 361.50.
     */
    public final BigDecimal totalPrice() {
        return configuration.prices().total().multiply(BigDecimal.valueOf(quantity));
    }

    /**
     * Uses the project photo only for a view positioned ALONE. Otherwise, or if the project has
     * none, it falls back to the furniture photo, and it stays absent when neither exists.
     */
    public Optional<String> mainPhoto() {
        Optional<String> mainPhoto = Optional.absent();
        if (projectPosition == ProjectRecapItemPosition.ALONE) {
            mainPhoto = project.mainPhoto();
        }
        if (!mainPhoto.isPresent() && configuration.hasFurniture()) {
            mainPhoto = configuration.furniture().mainPhoto();
        }
        return mainPhoto;
    }

    @Override
    public boolean equals(final Object obj) {
        // The exact class check means an instance of a subclass never equals a ProjectRecapView.
        if (obj == null || obj.getClass() != ProjectRecapView.class) {
            return false;
        }
        final ProjectRecapView other = (ProjectRecapView) obj;
        // Compares the same four fields that hashCode combines, so equal views share a hash code;
        // id and items take no part.
        return Comparisons.equal(quantity, other.quantity)
                && Comparisons.equal(project, other.project)
                && projectPosition == other.projectPosition
                && Comparisons.equal(configuration, other.configuration);
    }

    @Override
    public int hashCode() {
        int result = Comparisons.hash(0, quantity);
        result = Comparisons.hash(result, project);
        result = Comparisons.hash(result, projectPosition);
        return Comparisons.hash(result, configuration);
    }

    @Override
    public int compareTo(final ProjectRecapView that) {
        // Orders by project, then configuration, then ascending quantity, then position, the same
        // fields that equals uses.
        int result = Comparisons.compareNullable(this.project, that.project);
        if (result == 0) {
            result = Comparisons.compareNullable(this.configuration, that.configuration);
        }
        if (result == 0) {
            // Quantity is compared directly: 2 against 5 gives -1, and equal quantities pass the
            // decision to position.
            if (this.quantity < that.quantity) {
                result = -1;
            } else {
                result = this.quantity == that.quantity ? 0 : 1;
            }
        }
        if (result == 0) {
            result = Comparisons.compareNullable(this.projectPosition, that.projectPosition);
        }
        return result;
    }

    /**
     * Kinds reported by an item's getType; the constructor merges only lines of type SHADE or
     * ACCESSORY.
     */
    public enum ProjectRecapDetailType {
        FURNITURE, SHADE_HEADER, SHADE, ACCESSORY_HEADER, ACCESSORY
    }

    /**
     * Where a recap sits within its project; in this class only ALONE changes behaviour, in
     * mainPhoto.
     */
    public enum ProjectRecapItemPosition {
        ALONE, BOTTOM, MIDDLE
    }
}
