/*
 * Holds one news story: feed fields, read/favourite state, section placement and a set of category
 * bit flags. Most members are plain getters and setters. Setting the publication or modification
 * date runs the value through getFormattedDate, so stored dates come out as "yyyy-MM-dd HH:mm:ss"
 * when the input matches one of three recognised feed formats. Search tags build up one at a time
 * through addSearchTag. Categories build up through addCategory, which ORs bits into catflags, and
 * isCategorySet reads them back.
 */
package com.talvatix.mnewsapp.data;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Bean for single story item
 */
public class Story {
	
	/**
	 * Log tag used when getFormattedDate fails to parse a date.
	 */
	private static final String TAG = Story.class.getSimpleName();
	
	private String author;
	private String content;
	private String desc;
	private String guid;
	private String imageurl;
	private String link;
	private String moddate;
	private String moddateStr;
	private String pubdate;
	private String pubdateStr;
	private String sid;
	private String title;
	private String tnurl;
	/**
	 * Starts empty rather than null so addSearchTag can append with += without producing the text
	 * "null".
	 */
	private String searchTags = ""; // concatenated string of categories
	private int catflags;
	private int sectionId;
	private boolean favourite;
	private boolean pushed;
	private boolean isRead;
	private boolean tnhaserror;
	private boolean updated;
	private boolean isFeatured = false;
	private boolean hasVideo = false;
	private boolean isPhotoNews = false;
	private boolean isTamilStory;
	private String titleGlyphs="";
	
	/**
	 * Additional attached info
	 */
	private String storyType;
	private String relatedStories;
	private String insideTitle;
	private String insideLeadText;

	//section flags
	private int secflags; 
	 
	// tags that are never added to the search tags
	private List<String> excludesList = Arrays.asList("Featured","One Line P1","One Line P2",
			"English News", "Nation");

	/**
	 * Getters & Setters
	 */
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getImageurl() {
		return imageurl;
	}
	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getModdate() {
		return moddate;
	}
	public void setModdate(String date) {
		// Stores the normalised form, so getModdate returns the converted value; input in an
		// unrecognised format is kept as given.
		this.moddate = getFormattedDate(date);
	}
	
	public String getModdateStr() {
		return moddateStr;
	}
	public void setModdateStr(String moddateStr) {
		this.moddateStr = moddateStr;
	}
	public String getPubdate() {
		return pubdate;
	}
	public void setPubdate(String date) {
		this.pubdate = getFormattedDate(date);
	}
	public String getPubdateStr() {
		return pubdateStr;
	}
	public void setPubdateStr(String pubdateStr) {
		this.pubdateStr = pubdateStr;
	}	
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public void setSidFromGuid(String guid) {
		// Keeps everything after the first "?p=", e.g. "site?p=123" gives "123"; if "?p=" is
		// absent, indexOf returns -1 and the substring starts at index 2.
		this.sid = guid.substring(guid.indexOf("?p=")+3);
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitleGlyphs() {
		return titleGlyphs;
	}
	public void setTitleGlyphs(String titleGlyphs) {
		this.titleGlyphs = titleGlyphs;
	}
	
	public String getTnurl() {
		return tnurl;
	}
	public void setTnurl(String tnurl) {
		this.tnurl = tnurl;
	}
	public String getSearchTags() {
		return searchTags;
	}
	public void setSearchTags(String searchTags) {
		this.searchTags = searchTags;
	}
	/**
	 * Each accepted tag is prefixed with a space, so the result is space-separated with a leading
	 * space: adding "Sports" then "Featured" to "" yields " Sports" because "Featured" is in the
	 * exclusion list.
	 */
	public void addSearchTag(String tag) {
		if(!excludesList.contains(tag))
			this.searchTags += " "+tag;	
	}
	public int getCatflags() {
		return catflags;
	}
	public void setCatflags(int catflags) {
		this.catflags = catflags;
	}
	public boolean isFavourite() {
		return favourite;
	}
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}
	public boolean isPushed() {
		return pushed;
	}
	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}
	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean isTnhaserror() {
		return tnhaserror;
	}
	public void setTnhaserror(boolean tnhaserror) {
		this.tnhaserror = tnhaserror;
	}
	public boolean isUpdated() {
		return updated;
	}
	public void setUpdated(boolean updated) {
		this.updated = updated;
	}
	
	public boolean hasVideo() {
		return hasVideo;
	}
	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}
	
	public boolean isFeatured() {
		return isFeatured;
	}
	public void setIsFeatured(boolean isFeatured) {
		this.isFeatured = isFeatured;
	}
	
	public boolean isPhotoNews() {
		return isPhotoNews;
	}
	public void setIsPhotoNews(boolean isPhotoNews) {
		this.isPhotoNews = isPhotoNews;
	}
	
	/**
	 * @return true if the story is flagged as having Tamil content
	 */
	public boolean hasTamil() {
		return this.isTamilStory;
	}
	public void setHasTamil(boolean isTamil) {
		this.isTamilStory = isTamil;
	}
	
	public void addCategory(int category){
		// Bitwise OR lets one story carry several categories; adding the same flag twice changes
		// nothing.
		catflags = catflags | category ;
	}
	
	public boolean isCategorySet(int category) {
		// Requires every bit of the argument to be present: with catflags 5 (binary 101),
		// isCategorySet(4) is true, isCategorySet(6) is false, and isCategorySet(0) is always
		// true.
		return (catflags & category) == category;
	}
	
	//section flags
	public int getSecflags() {
		return secflags;
	}
	public void setSecflags(int secflags) {
		this.secflags = secflags;
	}
	
	public int getSectionId() {
		return sectionId;
	}
	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}

	public String getInsideTitle() {
		return insideTitle;
	}
	public void setInsideTitle(String insideTitle) {
		this.insideTitle = insideTitle;
	}
	public String getInsideLeadText() {
		return insideLeadText;
	}
	public void setInsideLeadText(String insideLeadText) {
		this.insideLeadText = insideLeadText;
	}
	public String getByLine() {
		return byLine;
	}
	public void setByLine(String byLine) {
		this.byLine = byLine;
	}

	private String byLine;
	public String getStoryType() {
		return storyType;
	}
	public void setStoryType(String storyType) {
		this.storyType = storyType;
	}
	
	public void setRelatedStories(String relatedStories) {
		this.relatedStories = relatedStories;
	}
		
	/**
	 * Formats a date string to SQLite-readable format yyyy-MM-dd HH:mm:ss.
	 * Unparseable or unrecognised input is returned unchanged.
	 * @param moddate
	 * @return	formatted date string
	 */
	public static String getFormattedDate(String moddate) {
		
		// Null passes straight through, so the setters can store null dates.
		if(moddate==null) { return moddate; }
		
		// The 'Z' is matched as a literal, so the time is parsed and reformatted in the device's
		// default zone and the clock fields carry over unchanged: "2014-02-24T00:00:00.000Z"
		// becomes "2014-02-24 00:00:00".
		if(moddate.length()==24 && moddate.contains("T")){ // eg: 2014-02-24T00:00:00.000Z
			SimpleDateFormat format1 = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);								
				
			try {
				Date dateobj = format1.parse(moddate);
				//SQLite formatted date
				moddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateobj);
			} catch (Exception e) {
				// On a parse failure moddate keeps its original text, so the caller receives the
				// unconverted string instead of an exception.
				Log.e(TAG,e.getLocalizedMessage());
				Log.e(TAG,e.getStackTrace().toString());
			} 
		}
		else if(moddate.length()>19 && moddate.contains("T") && moddate.contains("+")){ // eg: 2014-02-24T08:00:00+08:00
				SimpleDateFormat format1 = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);								
			
				try {
					Date dateobj = format1.parse(moddate);
					//SQLite formatted date
					moddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateobj);
				} catch (Exception e) {
					Log.e(TAG,e.getLocalizedMessage());
					Log.e(TAG,e.getStackTrace().toString());
				}
		}
		else if(moddate.length()>19 || moddate.contains("+")) {  // "Wed, 7 Dec 2012 12:42:07 GMT"	
			SimpleDateFormat format1 = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);
			
			try {
				Date dateobj = format1.parse(moddate);
				//SQLite formatted date
				moddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateobj);
			} catch (Exception e) {
				Log.e(TAG,e.getLocalizedMessage());
				Log.e(TAG,e.getStackTrace().toString());
			}	
		}
		
		// Returns either the converted string or the original input, so callers cannot tell
		// whether conversion happened.
		return moddate;
	}
		
	private int sectionItemIndex;
	public int getSectionItemIndex() {
		return sectionItemIndex;
	}
	public void setSectionItemIndex(int sectionItemIndex) {
		this.sectionItemIndex = sectionItemIndex;	
	}
	
	private String sectionTitle;
	public String getSectionTitle() {
		return sectionTitle;
	}
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}
	
}
