/*
 * Holds one stored story as a Room row and also lets it travel in a Parcel. The Parcel constructor
 * and writeToParcel must agree on field order: eleven strings, then sectionId and catFlags, then
 * six booleans written as 1 or 0 ints. sid is the non-null primary key; a null sid read back from
 * a Parcel becomes an empty string so the entity stays valid. Every other field is a plain getter
 * and setter pair with no checks.
 */
package com.talrafen.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * With no table name given, Room names the table after the class, which is the "Post" used by
 * every query in PostDao.
 */
@Entity
public class Post implements Parcelable {
    /**
     * NonNull makes the sid column NOT NULL; each row is identified and replaced by this value.
     */
    @PrimaryKey @NonNull
    private String sid;
    private String title;
    private String content;
    private String author;
    /**
     * Dates are kept as text, so PostDao's ORDER BY and "<" compare them as strings; that order
     * matches time order only when values are zero-padded with the year first, as in yyyy-MM-dd
     * HH:mm:ss.
     */
    private String pubDate;
    private String modDate;
    private String tnailUrl;
    private String webUrl;
    private String fullImageUrl;
    private String excerpt;
    private String searchTags;
    private int sectionId;
    /**
     * PostDao tests this value with bitwise AND, so it is read as a set of bits rather than a
     * single category number.
     */
    private int catFlags;
    private boolean storyRead;
    private boolean storyUpdated;
    private boolean storyFavorite;
    private boolean hasVideo;
    private boolean storyFeatured;
    private boolean photoNews;

    /**
     * Leaves every field at its default, so Room and callers must fill sid through setSid before
     * the row is saved.
     */
    public Post() {

    }

    /**
     * Fields not passed here stay null, 0 or false.
     */
    public Post(String sid, String title, String content) {
        this.sid = sid;
        this.title = title;
        this.content = content;
    }

    /**
     * Reads must follow the exact write order of writeToParcel; swapping any two reads shifts
     * every later field.
     */
    protected Post(Parcel in) {
        sid = in.readString();
        // Parcel.readString returns null for a string written as null, which would break the NOT
        // NULL sid key.
        if (sid == null) {
            sid = "";
        }
        title = in.readString();
        content = in.readString();
        author = in.readString();
        pubDate = in.readString();
        modDate = in.readString();
        tnailUrl = in.readString();
        webUrl = in.readString();
        fullImageUrl = in.readString();
        excerpt = in.readString();
        searchTags = in.readString();
        sectionId = in.readInt();
        catFlags = in.readInt();
        // Any stored int other than 1 reads back as false.
        storyRead = in.readInt() == 1;
        storyUpdated = in.readInt() == 1;
        storyFavorite = in.readInt() == 1;
        hasVideo = in.readInt() == 1;
        storyFeatured = in.readInt() == 1;
        photoNews = in.readInt() == 1;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public void setExcerpt(String excerpt) {
        this.excerpt = excerpt;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public String getModDate() {
        return modDate;
    }

    public void setModDate(String modDate) {
        this.modDate = modDate;
    }

    public String getTnailUrl() {
        return tnailUrl;
    }

    public void setTnailUrl(String tnailUrl) {
        this.tnailUrl = tnailUrl;
    }

    public boolean isStoryRead() {
        return storyRead;
    }

    public void setStoryRead(boolean storyRead) {
        this.storyRead = storyRead;
    }

    public boolean isStoryUpdated() {
        return storyUpdated;
    }

    public void setStoryUpdated(boolean storyUpdated) {
        this.storyUpdated = storyUpdated;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getFullImageUrl() {
        return fullImageUrl;
    }

    public void setFullImageUrl(String fullImageUrl) {
        this.fullImageUrl = fullImageUrl;
    }

    public boolean isStoryFavorite() {
        return storyFavorite;
    }

    public void setStoryFavorite(boolean storyFavorite) {
        this.storyFavorite = storyFavorite;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public int getCatFlags() {
        return catFlags;
    }

    public void setCatFlags(int catFlags) {
        this.catFlags = catFlags;
    }

    public boolean getHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isStoryFeatured() {
        return storyFeatured;
    }

    public void setStoryFeatured(boolean storyFeatured) {
        this.storyFeatured = storyFeatured;
    }

    public boolean isPhotoNews() {
        return photoNews;
    }

    public void setPhotoNews(boolean photoNews) {
        this.photoNews = photoNews;
    }

    public String getSearchTags() {
        return searchTags;
    }

    public void setSearchTags(String searchTags) {
        this.searchTags = searchTags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Parcelable requires a public static field named CREATOR; it rebuilds each Post through the
     * protected Parcel constructor.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(sid);
        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(author);
        parcel.writeString(pubDate);
        parcel.writeString(modDate);
        parcel.writeString(tnailUrl);
        parcel.writeString(webUrl);
        parcel.writeString(fullImageUrl);
        parcel.writeString(excerpt);
        parcel.writeString(searchTags);
        parcel.writeInt(sectionId);
        parcel.writeInt(catFlags);
        // Booleans go out as 1 or 0 ints, the values the Parcel constructor compares against 1.
        parcel.writeInt(storyRead ? 1 : 0);
        parcel.writeInt(storyUpdated ? 1 : 0);
        parcel.writeInt(storyFavorite ? 1 : 0);
        parcel.writeInt(hasVideo ? 1 : 0);
        parcel.writeInt(storyFeatured ? 1 : 0);
        parcel.writeInt(photoNews ? 1 : 0);
    }
}
