/*
 * Base SAX handler the fetch service drives; after parsing, getStories returns the collected
 * stories.
 */
package com.talvatix.mnewsapp.pull;

import com.talvatix.mnewsapp.data.Story;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

abstract public class MNRssHandler extends DefaultHandler {

    abstract public List<Story> getStories();
}
