/*
 * Integer section identifiers and a preference key string shared across the data package; the
 * section ids are plain distinct values, not bit flags.
 */
package com.talvatix.mnewsapp.data;

public class Constants {

	public static final int SECTION_ID_NONE = 0;
	public static final int SECTION_ID_TAMIL = 1;
	public static final int SECTION_ID_ENGLISH = 2;
	public static final int SECTION_ID_PHOTOS = 3;
	public static final int SECTION_ID_FAVORITES = 4; //local favorites
	public static final int SECTION_ID_MALAY = 5;
	
	public static final String DB_CLEANUP_KEY = "com.talvatix.mnewsapp.time.fordbcleanup";
}
