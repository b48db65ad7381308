/*
 * Static helpers for a news app: URI query building, connectivity and SDK checks, numeric parsing,
 * a summary line for fetch counts, and extraction of YouTube and Vimeo video IDs from content.
 * getVimeoThumbnailUrlForVideoId reads a JSON document over HTTP through readJsonString, which
 * works on the calling thread. None of the helpers keep state.
 */
package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.talvatix.mnewsapp.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MNUtils {

	private static final String TAG = MNUtils.class.getSimpleName();
	
	public static String appendQueryToUri(String url, String queryToAppend) throws URISyntaxException
	{
		URI uri = new URI(url);
		String query = uri.getQuery();
		if (query != null)
		{
			query = query + "&" + queryToAppend;
		}
		else
		{
			query = queryToAppend;
		}
		uri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), query, uri.getFragment());
		return uri.toString();
	}

	/**
	 * Any exception while querying the connectivity service is logged, and the method returns
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		
		boolean networkExist = false;
		
		try {
			final ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
			networkExist = (activeNetwork != null && activeNetwork.isConnected());
		} catch (Exception e) {
			Log.e("isNetworkAvailable", e.getMessage());
		}

		return networkExist;
	}
	
	/**
	 * Anything Double.parseDouble accepts counts, including "1e3", "NaN" and surrounding spaces.
	 * Null raises NullPointerException, which is not caught here.
	 */
	public static boolean isNumeric(String str)  
	{  
		try  
		{  
			Double.parseDouble(str);  
		}  
		catch(NumberFormatException nfe)  
		{  
			return false;  
		}  
		return true;  
	}  
	
	/**
	 * A count above 1 picks the plural string. A zero count is left out, and both zero yields just
	 * "name : ". For example, 2 new and 1 updated gives "name : 2 <new plural>, 1 <updated
	 * singular>".
	 */
	public static String formatNewItemsFetched(Context context, String sectionName, int newItems, int updatedItems) {
		StringBuilder sb = new StringBuilder();
		
		String newItemsStr = context.getString(newItems > 1 ? R.string.ui_new_plural : R.string.ui_new_singular);
		String updatedItemsStr = context.getString(updatedItems > 1 ? R.string.ui_updated_plural : R.string.ui_updated_singular);
		
		sb.append(sectionName).append(" : ");
		if (newItems > 0) sb.append(newItems).append(" ").append(newItemsStr);		
		if (updatedItems > 0) {
			if (newItems > 0) sb.append(", ");
			sb.append(updatedItems).append(" ").append(updatedItemsStr);
		}
		
		return sb.toString();
	}
	
	public static boolean useGlyphEncoding() {
		// True on API level 15 and below.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}
	
	/**
	 * Recursively drops the last char until it matches. The index in a shortened prefix equals the
	 * index in the original string. For example, ('a', "bab") checks 'b', then "ba", and returns
	 * 1. The string must be non-empty, and recursion depth grows with its length.
	 */
	public static int lastIndexOf(char searchChar, String string) {
		if (string.charAt(string.length()-1)==searchChar)
			return string.length() - 1;
		else if (string.length() <= 1)
			return -1;
		else
			return lastIndexOf(searchChar, string.substring(0, string.length()-1));
			
	}
	
	public static String getYouTubeVideoIdFromContent(String content) {
		String fullYouTubePattern = "(www\\.)*youtube\\.com/watch\\?v=([^&?/]+)[&?/]";
		String shortYouTubePattern = "";
		String embedYouTubePattern = "(www\\.)*youtube\\.com/embed/([^&?/]+)[&?/]";
		String youTubeLinkMoovitPattern = "";
        String ageVerifyYouTubePattern = "(www\\.)*youtube\\.com/verify_age\\?next_url=/watch%3Fv%3D([^&?/]+)[&?/]";
		
		String[] patternStrings = {
				fullYouTubePattern, 
				embedYouTubePattern,
				shortYouTubePattern, 
				youTubeLinkMoovitPattern,
                ageVerifyYouTubePattern
		};		
		
		String videoId = "";
		
		// Patterns are tried in order and the first match wins; group 2 is the ID. Each pattern
		// needs a &, ? or / after the ID, so "youtube.com/watch?v=abc&t=5" gives "abc", while an
		// ID at the very end of the content is not found. The result is "" when nothing matches.
		for (int i = 0; i < patternStrings.length; i++) {
			// An empty pattern matches any content and has no group to give
			if (patternStrings[i].length() == 0) continue;
			Matcher matcher = Pattern.compile(patternStrings[i]).matcher(content);
			if (matcher.find()) {
				videoId = matcher.group(2);
				break;
			}
		}
		
		return videoId;
	}
	
	/**
	 * Takes the text between "player.vimeo.com/video/" and the next double quote, so
	 * 'player.vimeo.com/video/12345"' gives "12345". If the marker or the closing quote is absent,
	 * substring throws StringIndexOutOfBoundsException.
	 */
	public static String getVimeoVideoIdFromContent(String content) {
		String ids = content.substring(content.indexOf("player.vimeo.com/video/"));
		ids = ids.substring("player.vimeo.com/video/".length());
		int index = ids.indexOf('"');
		ids = ids.substring(0, index);
		return ids;
	}
	
	/**
	 * Reads the "thumbnail_large" field of the first array element. A failed read leaves an empty
	 * string, which JSONArray rejects with a JSONException that is caught, so the method returns
	 * "".
	 */
	public static String getVimeoThumbnailUrlForVideoId(String id) {
		String thumbnailUrl = "";
		try {			
			String jsonString = readJsonString("http://vimeo.com/api/v2/video/" + id + ".json");
			
			if (jsonString != null) {
				JSONArray jsonArray = new JSONArray(jsonString);
				JSONObject json = jsonArray.getJSONObject(0);
				thumbnailUrl = json.getString("thumbnail_large");
			}			
			
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
		return thumbnailUrl;
	}
	
	/**
	 * Concatenates lines without separators. On any exception it logs and returns whatever was
	 * read so far, which may be empty.
	 */
	private static String readJsonString(String stringUrl) {
		StringBuilder builder = new StringBuilder();
		try {
			URL url = new URL(stringUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		    String inputLine;
		    while ((inputLine = in.readLine()) != null) 
		        builder.append(inputLine);
		    in.close();
		} catch (Exception e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
		
	    return builder.toString();
	}

    /**
     * True on API level 21 and above.
     */
    public static boolean isLollipopAndAbove() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }
}
