/*
 * Parses an RSS feed with SAX callbacks into Story objects, mapping each item's categories onto
 * app sections. startElement clears the text buffer and opens a fresh story at each item,
 * characters accumulates element text, and endElement files that text into the current story by
 * tag name. At an item's end the per-item flags and image URL are applied, the story is appended,
 * and all per-item state is reset. getStories returns the collected list, which is capped at 100
 * items by aborting the parse.
 */
package com.talrafen.app.pull;

import android.util.Log;

import com.talvatix.mnewsapp.data.Constants;
import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.pull.MNRssHandler;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNTamilUtils;
import com.talvatix.mnewsapp.utils.MNUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TalrafenRssHandler extends MNRssHandler {
	private static final String TAG = TalrafenRssHandler.class.getSimpleName();

	private Story curStory = new Story();
	private List<Story> stories = new ArrayList<Story>();
	/**
	 * Counts appended items, so it always equals stories.size(); it drives the limit check.
	 */
	private int storiesAdded = 0;

	/**
	 * Text of the element being closed; because every start tag clears it, a parent's end tag sees
	 * only text after its last child began.
	 */
	StringBuffer chars = new StringBuffer();
	/**
	 * These three flags are set by category tags during an item and cleared when that item ends.
	 */
	private boolean isFeatured = false;
	private boolean hasCategory = false;
	private boolean isPhotoNews = false;

	private int currentSectionId;
	SectionsAndCategories seccats;

	private boolean mUseGlyphEncoding;
	/**
	 * Two image URL candidates, from the content and from the fullimage tag; the tag wins when
	 * non-empty.
	 */
	private String mFullImageUrlFromStory = "";
	private String mFullImageUrlFromTag = "";

	private Pattern mImageRegexPattern;
	private Pattern mImgUrlRegexPattern;
	private Pattern mFbCommentsPattern;
	private Pattern mBlankSpacePattern;

	/**
	 * Once this many stories have been added, the parse is stopped with a SAXException.
	 */
	private static final int STORIES_LIMIT = 100;

	// XML tags for stories
	private static final String kTagItem = "item";
	private static final String kTagTitle = "title";
	private static final String kTagLink = "link";
	private static final String kTagTnUrl = "tnimage";
	private static final String kTagImageUrl = "fullimage";
	private static final String kTagGuid = "guid";
	private static final String kTagPubDate = "pubDate";
	private static final String kTagModDate = "modified";
	private static final String kTagAuthor = "dc:creator";
	private static final String kTagCategory = "category";
	private static final String kTagContent = "content:encoded";
	private static final String kTagDescription = "description";

	public TalrafenRssHandler(int currentSectionId) {
		this.currentSectionId = currentSectionId;
		seccats = SectionsAndCategories.getInstance();

		mUseGlyphEncoding = MNUtils.useGlyphEncoding();

		mImageRegexPattern = Pattern.compile("<a.*?>\\s*<img.*?>\\s*</a>");
		// Takes from "http:" up to, not including, the next double quote, which pulls the src URL
		// out of the matched anchor-image markup.
		mImgUrlRegexPattern = Pattern.compile("http:.[^\"]*");
		mFbCommentsPattern = Pattern.compile("<!-- Facebook Comments Plugin for WordPress.+?</div>");
		mBlankSpacePattern = Pattern
				.compile("</p>\\s(<p>&nbsp;</p>\\s){0,15}(\\s){0,4}<div class='yarpp-related-rss'>");
	}

	@Override
	public List<Story> getStories() {
		Log.i(TAG, "Returning " + storiesAdded + " stories");
		return stories;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
		chars = new StringBuffer();
		// What the channel's own elements set before the first item is not kept in it
		if (qName.equalsIgnoreCase(kTagItem)) {
			curStory = new Story();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (qName.equals(kTagTitle)) {
			String title = chars.toString();
			curStory.setTitle(title);
			curStory.addSearchTag(title);
		} else if (qName.equals(kTagLink)) {
			curStory.setLink(chars.toString());
			// Use the last path segment of the link as the guid
			try {
				URI sUri = new URI(chars.toString());
				String path = sUri.getPath();
				// Only paths over 3 characters ending in '/' yield a guid, e.g.
				// "/2014/05/some-story/" gives "some-story"; without a trailing slash the guid is
				// left unset.
				if (path.length() > 3) {
					if (path.charAt(path.length() - 1) == '/') {
						path = path.substring(0, path.length() - 1);
						String guid = path.substring(path.lastIndexOf("/") + 1);
						curStory.setGuid(guid);
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else if (qName.equals(kTagTnUrl)) {
			curStory.setTnurl(chars.toString());
		} else if (qName.equals(kTagImageUrl)) {
			mFullImageUrlFromTag = chars.toString();
		} else if (qName.equals(kTagContent)) {
			String contentText = chars.toString();

			if (contentText.contains("<p>")) {
				// Everything before the first paragraph is dropped.
				contentText = contentText.substring(contentText.indexOf("<p>"));
			} else {
				Log.d(TAG, "Content has no <p>");
			}

			Matcher m = mImageRegexPattern.matcher(contentText);
			// An anchor-wrapped image counts as the story's image only if it starts within the
			// first 100 characters of the trimmed content.
			if (m.find() && m.start() < 100) {
				mFullImageUrlFromStory = m.group();
				Matcher mm = mImgUrlRegexPattern.matcher(mFullImageUrlFromStory);
				if (mm.find()) {
					mFullImageUrlFromStory = mm.group();
				}
			}

			if (contentText.contains("Facebook")) {
				m = mFbCommentsPattern.matcher(contentText);

				if (m.find()) {
					if (m.start() >= 0) {
						contentText = m.replaceFirst("");
					}
				}
			}

			contentText = contentText.replace("<div id=\"load_related_article\"></div>", "");

			// This collapses a closing paragraph, up to 15 empty "&nbsp;" paragraphs and up to 4
			// whitespace characters before the related-posts div into one newline.
			m = mBlankSpacePattern.matcher(contentText);
			if (m.find()) {
				// A match at position 0 is left unchanged.
				if (m.start() > 0) {
					contentText = m.replaceAll("</p>\n<div class='yarpp-related-rss'>");
				}
			}

			curStory.setContent(contentText);

			if (contentText.contains("player.vimeo.com") || contentText.contains("www.youtube.com/embed")) {
				curStory.setHasVideo(true);
			}
		} else if (qName.equals(kTagCategory)) {
			String categ = chars.toString();
			int catFlag = 0;

			if (categ == null) {
				categ = "";
			}
			// A few feed labels are renamed before lookup, so the section tables only need the
			// renamed forms.
			if (categ.equals("கலை உலகம்")) {
				categ = "கலையுலகம்";
			} else if (categ.equals("வணிகம்/தொழில் நுட்பம்")) {
				categ = "வணிகம்";
			} else if (categ.equals("English News")) {
				categ = "Eng/BM News";
			}

			// An exact "Featured" or any label containing "Photo News" only sets a flag and is
			// never looked up as a category.
			if (categ.equals("Featured")) {
				isFeatured = true;
			} else {
				if (categ.contains("Photo News")) {
					isPhotoNews = true;
				} else {
					if (currentSectionId != Constants.SECTION_ID_NONE) {
						// A positive flag means the label is a category of the current section.
						catFlag = seccats.getCatFlagForCategoryInSection(categ, currentSectionId, true);
						if (catFlag > 0) {
							curStory.addCategory(catFlag);
							// In the photo news section, a category match does not set the story's section.
							if (currentSectionId != Constants.SECTION_ID_PHOTOS) {
								curStory.setSectionId(currentSectionId);
							}
						}
					}

					if (catFlag == 0) {
						// Not found in the current section: look the category up across all sections
						SectionsAndCategories.SectionCategoryID secId = seccats.getSectionAndCategoryIdForCategory(categ, true);
						if (secId != null) {
							catFlag = secId.catFlag;
							if (catFlag > 0) {
								curStory.addCategory(catFlag);
								curStory.setSectionId(secId.sectionId);
							}
						}
					}

					// A matched regular category later suppresses the featured mark for this item.
					if (catFlag > 0 && !categ.startsWith("Featured")) {
						hasCategory = true;
					}
				}
			}
			// Set text as search tag
			curStory.addSearchTag(categ);
		} else if (qName.equals(kTagGuid)) {
			curStory.setSidFromGuid(chars.toString());
		} else if (qName.equals(kTagPubDate)) {
			curStory.setPubdate(chars.toString());
		} else if (qName.equals(kTagDescription)) {
			String desc = chars.toString();
			if (desc.contains(", via e-mail")) {
				// Keeps the text after the 12-character marker ", via e-mail".
				desc = desc.substring(desc.indexOf(", via e-mail") + 12);
			}
			// Example: a 300-character text with no '.' has index -1, so it becomes its first 100
			// characters plus " ..."; with the first '.' at 120 it is cut to 121 characters; with
			// it at 250 it is cut to 200, then back to the last space, plus " ...".
			if (desc.length() > 200) {
				int index = desc.indexOf('.');
				if (index > 200) {
					desc = desc.substring(0, 200);
					int i = lastIndexOf(' ', desc);
					if (i > 0 && i < 200) {
						desc = desc.substring(0, i);
					}
					desc += " ...";
				} else {
					if (index + 1 > 50) {
						desc = desc.substring(0, index + 1);
					} else {
						desc = desc.substring(0, 100) + " ...";
					}
				}
			}
			curStory.setDesc(desc);
		} else if (qName.equals(kTagAuthor)) {
			curStory.setAuthor(chars.toString());
		} else if (qName.equals(kTagModDate)) {
			curStory.setModdate(chars.toString());
		}

		if (qName.equalsIgnoreCase(kTagItem)) {
			// Featured applies only when no regular category matched in this item.
			if (isFeatured && !hasCategory) {
				curStory.setIsFeatured(true);
			}
			if (isPhotoNews) {
				curStory.setIsPhotoNews(true);
			}

			// Tamil titles get the English related-stories heading in their content swapped for a
			// Tamil one.
			if (MNTamilUtils.hasTamil(curStory.getTitle())) {
				String content = curStory.getContent();
				content = content.replace("<h3>Related-Stories:</h3>", "<h3>தொடர்புடைய செய்திகள்:</h3>");
				curStory.setContent(content);
			}

			String imageUrl = mFullImageUrlFromTag.length() > 0 ? mFullImageUrlFromTag : mFullImageUrlFromStory;

			curStory.setImageurl(imageUrl);
			stories.add(curStory);
			// Every per-item field is reset here so the next item inherits nothing.
			curStory = new Story();
			isFeatured = false;
			hasCategory = false;
			isPhotoNews = false;
			mFullImageUrlFromStory = "";
			mFullImageUrlFromTag = "";

			// The 100th added story triggers the exception; the stories already collected remain
			// in the list.
			if (++storiesAdded >= STORIES_LIMIT) {
				Log.e(TAG, "Exceeded " + STORIES_LIMIT + " stories");
				throw new SAXException();
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one element's text across several calls, hence appending instead of
		// replacing.
		String buf = new String(ch, start, length);
		chars.append(buf);
	}

	/**
	 * Recursively trims one character from the end until the last one equals ch, returning that
	 * index or -1, e.g. ' ' in "ab c" gives 2. Requires a non-empty string, since charAt(-1)
	 * throws.
	 */
	public int lastIndexOf(char ch, String s) {
		if (s.charAt(s.length() - 1) == ch) {
			return s.length() - 1;
		}
		if (s.length() <= 1) {
			return -1;
		}

		return lastIndexOf(ch, s.substring(0, s.length() - 1));
	}
}
