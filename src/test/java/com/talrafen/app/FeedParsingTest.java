/*
 * Checks how feed XML turns into Story objects. item builds RSS items, parse runs them through
 * TalrafenRssHandler with a SAX reader, and the test asserts the fields each story gets. sections
 * must run first, since the handler maps category names through the SectionsAndCategories
 * singleton loaded from the portal's config. A second test checks the text forms
 * Story.getFormattedDate accepts.
 */
package com.talrafen.app;

import static org.junit.Assert.*;

import com.talrafen.app.pull.TalrafenRssHandler;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

/** The feed rules: TalrafenRssHandler as the fetch service runs it, and Story's dates. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    /** The sections as the app keeps them, from the portal's config. */
    static SectionsAndCategories sections() throws Exception {
        // Clears the singletons before getInstance, so the config below is loaded into a fresh
        // instance.
        Host.boot();
        SectionsAndCategories sections = SectionsAndCategories.getInstance(RuntimeEnvironment.getApplication());
        sections.loadSectionsAndCategories(new String(
                new URL(PushTest.SITE + "app/config/seccats.json").openStream().readAllBytes(), "UTF-8"));
        return sections;
    }

    static String item(String title, String categories, String desc, String content) {
        // Each "|"-separated name in categories becomes its own category element, because the
        // regex takes a run of non-pipe characters and swallows one trailing pipe: "A|B" gives
        // "<category>A</category><category>B</category>". The title doubles as the guid suffix,
        // and the content goes in CDATA so its HTML reaches the handler as text.
        return "<item><title>" + title + "</title><link>http://www.newsportal.example/archives/5101/</link>"
                + "<pubDate>Mon, 24 Feb 2014 10:20:30 +0000</pubDate><modified>2014-02-24T10:20:30.000Z</modified>"
                + categories.replaceAll("([^|]+)\\|?", "<category>$1</category>")
                + "<guid>http://www.newsportal.example/?p=" + title + "</guid><description>" + desc
                + "</description><content:encoded><![CDATA[" + content + "]]></content:encoded></item>";
    }

    static List<Story> parse(int sectionId, String items) throws Exception {
        // The handler collects stories while the reader walks the XML; getStories returns them
        // once the parse is done.
        TalrafenRssHandler handler = new TalrafenRssHandler(sectionId);
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        // The items are wrapped in rss and channel elements so the handler sees the usual feed
        // nesting.
        reader.parse(new InputSource(new StringReader("<rss><channel>" + items + "</channel></rss>")));
        return handler.getStories();
    }

    @Test
    public void feedItemsBecomeStories() throws Exception {
        sections();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is UTC while parsing, so the "+0000" dates come out at the same wall
        // time checked below; the finally restores the zone even if parsing throws.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        String words = "word ".repeat(50);
        List<Story> stories;
        try {
            stories = parse(1,
                    item("5101", "Featured|மலேசியா|Photo News", "Reader, via e-mail Short.",
                            "lead<p>Text</p><iframe src=\"https://www.youtube.com/embed/Xq3v9Tn2LpA?rel=0\"></iframe>")
                    + item("5102", "Featured|Featured இந்தியா", words + ".", "<p>Text</p>")
                    + item("5103", "கலை உலகம்|வணிகம்/தொழில் நுட்பம்", "a".repeat(60) + "." + "b".repeat(200),
                            "<p><iframe src=\"http://player.vimeo.com/video/76979871\"></iframe></p>")
                    + item("5104", "English News", "a".repeat(10) + "." + "b".repeat(200), "<p>Text</p>"));
        } finally {
            TimeZone.setDefault(zone);
        }
        Story malaysia = stories.get(0);
        assertEquals("5101", malaysia.getSid());
        assertEquals("2014-02-24 10:20:30", malaysia.getPubdate());
        assertEquals("2014-02-24 10:20:30", malaysia.getModdate());
        // A Featured category alone does not make this story featured: it is photo news, its
        // catflags are 1, and it keeps the section the handler was built with.
        assertEquals(1, malaysia.getCatflags());
        assertEquals(1, malaysia.getSectionId());
        assertFalse(malaysia.isFeatured());
        assertTrue(malaysia.isPhotoNews());
        assertTrue(malaysia.hasVideo());
        // Text before the first paragraph is dropped, and the YouTube iframe marks the story as
        // having video.
        assertTrue(malaysia.getContent().startsWith("<p>Text</p>"));
        // The leading "Reader, via e-mail" part of the description is dropped.
        assertEquals(" Short.", malaysia.getDesc());
        // Search tags are a leading space, the title, and the category names other than Featured.
        assertEquals(" 5101 மலேசியா Photo News", malaysia.getSearchTags());

        Story featured = stories.get(1);
        assertTrue(featured.isFeatured());
        assertEquals(2, featured.getCatflags());
        assertFalse(featured.hasVideo());
        // A 251-character description of 50 words and a full stop is cut to 40 words followed by "
        // ...".
        assertEquals("word ".repeat(39) + "word ...", featured.getDesc());

        Story renamed = stories.get(2);
        // Each of the two categories sets its own flag, 16 and 32, and the flags are combined. The
        // Vimeo iframe counts as video too.
        assertEquals(16 | 32, renamed.getCatflags());
        assertTrue(renamed.hasVideo());
        // A first sentence of 61 characters is kept on its own as the description.
        assertEquals("a".repeat(60) + ".", renamed.getDesc());

        Story english = stories.get(3);
        // The English category puts the story in section 2, though the handler was built for
        // section 1. Its search tag shows the category name from the config rather than the
        // feed's.
        assertEquals(2, english.getSectionId());
        assertEquals(1, english.getCatflags());
        assertEquals(" 5104 Eng/BM News", english.getSearchTags());
        // With an 11-character first sentence the description is not cut at the full stop; it is
        // cut to 100 characters and " ..." is added.
        assertEquals("a".repeat(10) + "." + "b".repeat(89) + " ...", english.getDesc());
    }

    @Test
    public void storyDatesAreFormattedForTheStore() {
        // A UTC "Z" time and a time already in store form both keep their wall time. An offset
        // time is converted to the device's default zone, and null gives null.
        assertEquals("2014-02-24 00:00:00", Story.getFormattedDate("2014-02-24T00:00:00.000Z"));
        assertEquals("2014-02-24 00:00:00", Story.getFormattedDate("2014-02-24 00:00:00"));
        // with an offset: shifted to the device's zone
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date.from(Instant.parse("2014-02-24T00:00:00Z"))),
                Story.getFormattedDate("2014-02-24T08:00:00+08:00"));
        assertNull(Story.getFormattedDate(null));
    }
}
