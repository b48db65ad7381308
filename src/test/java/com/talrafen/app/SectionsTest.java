/*
 * Checks the look-ups of SectionsAndCategories over the test portal's config, and how loading that
 * config depends on the selected news region. The first test takes an instance already loaded by
 * FeedParsingTest.sections; the second prepends an empty circle to the config and reloads after
 * each change of region.
 */
package com.talrafen.app;

import static org.junit.Assert.*;

import com.talvatix.mnewsapp.setup.SectionsAndCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** The look-ups the feeds and screens rest on, over the portal's config. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    @Test
    public void categoriesAreFoundByNameAcrossSections() throws Exception {
        SectionsAndCategories sections = FeedParsingTest.sections();
        // Matching by name ignores case: differently capitalised names find the same category in
        // section 2 or by section name, but nothing in section 1.
        assertEquals(1, sections.getCategoryInSection("eng/bm NEWS", 2).catFlag);
        assertEquals(1, sections.getCategoryInSection("Eng/BM News", "English news").catFlag);
        assertNull(sections.getCategoryInSection("Eng/BM News", 1));

        // For the same category the boolean decides the result: true gives flag 2, false gives 0.
        assertEquals(2, sections.getCatFlagForCategoryInSection("Featured இந்தியா", 1, true));
        assertEquals(0, sections.getCatFlagForCategoryInSection("Featured இந்தியா", 1, false));

        SectionsAndCategories.SectionCategoryID sports = sections.getSectionAndCategoryIdForCategory("Featured Sports", true);
        assertEquals(2, sports.sectionId);
        assertEquals(2, sports.catFlag);
        assertNull(sections.getSectionAndCategoryIdForCategory("Weather", false));

        // Section 5 does not exist: its look-ups give null, and its category list is empty rather
        // than null.
        assertNull(sections.getSection(5));
        assertNull(sections.getCategoryInSection("Sports", 5));
        assertTrue(sections.getCategoriesInSection(5).isEmpty());
        assertEquals(7, sections.getCategoriesInSection(1).size());
    }

    @Test
    public void onlyTheCircleOfTheChosenRegionIsLoaded() throws Exception {
        SectionsAndCategories sections = FeedParsingTest.sections();
        String config = new String(new URL(PushTest.SITE + "app/config/seccats.json").openStream().readAllBytes(), "UTF-8")
                .replaceFirst("\\[", "[{\"sections\":[]},");
        sections.loadSectionsAndCategories(config);
        assertFalse(sections.hasSectionsAndCategories());
        sections.setSelectedNewsRegion(1);
        sections.loadSectionsAndCategories(config);
        assertEquals("Sports", sections.getCategoriesInSection(2).get(1).catName);
        sections.setSelectedNewsRegion(-1);
        sections.loadSectionsAndCategories(config);
        assertFalse(sections.hasSectionsAndCategories());
    }
}
