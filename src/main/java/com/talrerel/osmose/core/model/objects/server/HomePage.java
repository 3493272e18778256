package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

/**
 * HomePage.
 * A home slide with a name and a list of {@link HomePageShortcut}.
 */
public class HomePage extends HomeSlide {

    /** Name of the slide. */
    private final String name;

    /** List of shortcuts associated with the slides. */
    private final List<HomePageShortcut> shortcuts;

    /**
     * Create a new HomePage.
     * @param id ID of the slide.
     * @param name Name of the slide.
     * @param position Position of the slide.
     */
    public HomePage(final long id, final long position, final String name) {
        // The parameter order is id, position, then name.
        super(id, position);
        this.name = name;
        // Starts empty and is filled through addShortcut, in call order.
        this.shortcuts = Lists.newArrayList();
    }

    @Override
    public HomeSlideType getType() {
        return HomeSlideType.HOMEPAGE;
    }

    @Override
    public Pair<FileableType, Long> getFileableInfo() {
        // Files are attached under the HOMEPAGE fileable type with this slide's id.
        return new Pair<FileableType, Long>(FileableType.FILEABLE_TYPE_HOMEPAGE, this.id());
    }

    /**
     * Gets the shortcuts.
     * @return The shortcuts.
     */
    public List<HomePageShortcut> getShortcuts() {
        // Returns the live list, so changes made through it affect this page.
        return shortcuts;
    }

    /**
     * Adds the shortcut.
     * @param shortcut The shortcut.
     */
    public void addShortcut(HomePageShortcut shortcut) {
        this.shortcuts.add(shortcut);
    }

    public String name() {
        return name;
    }

}
