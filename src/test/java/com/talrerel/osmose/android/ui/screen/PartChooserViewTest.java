package com.talrerel.osmose.android.ui.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The chooser's top buttons: one per toggle the chosen part offers, the open search panel aside. */
public class PartChooserViewTest {

    @Test
    public void theTopButtonsCountTheRotateAndOpacityTogglesOnly() {
        final PartChooserView.SearchFilters filters = new PartChooserView.SearchFilters();
        // A part that turns (its rotation style is ACTIVABLE) but has no opacity toggle.
        filters.hasThemes = true;
        assertEquals(1, filters.countActive());
        filters.searched = true;
        assertEquals(2, filters.countActive());
        // Opening the search panel adds no top button.
        filters.hasShades = true;
        assertEquals(2, filters.countActive());
    }
}
