/*
 * Holds a story as it is assembled from feed data, with setters that parse their input. setContent
 * keeps the markup and pulls the first suitable image src into imageurl, replacing any earlier
 * value. setPubdate rewrites two known date formats into yyyy-MM-dd HH:mm:ss, and setSidFromGuid
 * keeps the text after "?p=". Categories are bits combined in catflags. The static
 * getEmojiForSecCat picks a prefix character from a section and category pair.
 */
package com.talrafen.app.data;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TalrafenStory {
    private static final String TAG = TalrafenStory.class.getSimpleName();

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
    /**
     * Starts empty so addSearchTag never produces "null"; each added tag is preceded by a space,
     * so adding "a" then "b" gives " a b".
     */
    private String searchTags = "";
    private String tnurl;
    private boolean isFeatured = false;
    private boolean hasVideo = false;
    private boolean isPhotoNews = false;
    private String titleGlyphs = "";

    /**
     * Bit set built by addCategory and tested by isCategorySet.
     */
    private int catflags;
    private boolean favourite;
    private boolean isRead;
    private boolean pushed;
    private boolean tnhaserror;
    private boolean updated;
    private int sectionId;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    // also extracts the src of the first <img .../> tag as the image url
    public void setContent(String content) {
        String tcontent = "";
        String sintag = "<img";
        String eintag = "/>";
        String imgurl = "";

        // Only an img tag closed with "/>" and with a double-quoted src is used; else imageurl
        // becomes "". Example: <p><img src="a.jpg" /></p> gives "a.jpg". A null content throws.
        int idxs = content.indexOf(sintag);
        if (idxs >= 0) {
            tcontent = content.substring(idxs);
            int idxe = tcontent.indexOf(eintag);
            // Requires a src=" somewhere before the first "/>" after the img tag; otherwise
            // imageurl ends up "".
            if (idxe >= 0 && tcontent.lastIndexOf("src=\"", idxe) >= 0) {
                tcontent = tcontent.substring(0, idxe);
                String sintagSrc = "src=\"";
                // Tracing the example: after the cut at "/>" tcontent is <img src="a.jpg" , then
                // a.jpg" after skipping src=", then a.jpg at the next quote.
                int idxss = tcontent.indexOf(sintagSrc) + sintagSrc.length();
                tcontent = tcontent.substring(idxss);
                int idxse = tcontent.indexOf('"');
                tcontent = tcontent.substring(0, idxse);

                imgurl = tcontent;
            }
        }
        // imageurl is always overwritten, with "" when nothing matched, so a value set through
        // setImageurl survives only if it is set after setContent.
        this.content = content;
        this.imageurl = imgurl;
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

    public void setModdate(String moddate) {
        this.moddate = moddate;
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

    // normalises the date string to yyyy-MM-dd HH:mm:ss
    public void setPubdate(String pubdate) {
        // ZZZ parses a numeric offset such as +0530; the 'Z' in jsformat is a literal letter, not
        // a zone.
        String rfcformat = "EEE, dd MMM yyyy HH:mm:ss ZZZ";
        String jsformat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        String myformat = "yyyy-MM-dd HH:mm:ss";

        // date str in jsformat
        if (pubdate.length() == 24 && pubdate.contains("T")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(jsformat, Locale.US);
                Date date2 = sdf.parse(pubdate);
                SimpleDateFormat sdf2 = new SimpleDateFormat(myformat, Locale.US);
                pubdate = sdf2.format(date2);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
                Log.e(TAG, ex.getStackTrace().toString());
            }
        } else if (pubdate.length() > 19 || pubdate.contains("+")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(rfcformat, Locale.US);
                Date date2 = sdf.parse(pubdate);
                SimpleDateFormat sdf2 = new SimpleDateFormat(myformat, Locale.US);
                pubdate = sdf2.format(date2);
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
                Log.e(TAG, ex.getStackTrace().toString());
            }
        }
        // A parse failure is logged and the raw input is stored; strings of 19 characters or fewer
        // without '+' are stored as given. A null argument throws at length().
        this.pubdate = pubdate;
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

    public void setSidFromGuid(String m) {
        String r = "?p=";
        // For a guid ending in ?p=123 the sid is "123"; if "?p=" is absent, indexOf gives -1 and
        // the cut starts at index 2.
        int ids = r.length() + m.indexOf(r);
        this.sid = m.substring(ids);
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

    public void addSearchTag(String m) {
        this.searchTags += " " + m;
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

    public void setRead(boolean isread) {
        this.isRead = isread;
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

    public void addCategory(int cat) {
        // OR only adds bits: adding 2 and then 4 leaves catflags 6.
        catflags = catflags | cat;
    }
    
    public boolean isCategorySet(int cat) {
        // Every bit of cat must be set: with catflags 6, isCategorySet(2) is true and
        // isCategorySet(3) is false, because 6 & 3 is 2.
        return ((catflags & cat) == cat);
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * Only section 1 changes the default character, and cat is compared by equality rather than by
     * bits, so combined flags such as 6 keep the default; categories 2 and 4 share one result.
     */
    public static String getEmojiForSecCat(int sec, int cat) {
        String emoji = "\uD83D\uDCF0";
        String emoji_intl = "\uD83C\uDF0E";
        String emoji_policy = "\uD83C\uDFAD";
        String emoji_econ = "\uD83D\uDCB5";

        if (sec == 1) {
            if (cat == 1) {
                emoji = "\uD83C\uDDF2\uD83C\uDDFE";
            }
            else if (cat == 2 || cat == 4) {
                emoji = "\uD83C\uDDEE\uD83C\uDDF3";
            }
            else if (cat == 8) {
                emoji = emoji_intl;
            }
            else if (cat == 16) {
                emoji = emoji_policy;
            }
            else if (cat == 32) {
                emoji = emoji_econ;
            }
            else if (cat == 64) {
                emoji = "\uD83D\uDCE1";
            }
        }
        return emoji;
    }
}
