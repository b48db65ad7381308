/*
 * Renders one story page in a WebView from a stored post. It cleans the post's HTML, replaces
 * embedded video iframes with a linked thumbnail, fills a bundled HTML template, and adjusts style
 * references for language and night mode. setCurrentStory builds that HTML, then installs a
 * WebViewClient that routes taps. Image, comment, attachment and upload links are swallowed; links
 * to other stories go to showLinkedStory; store and video links open other apps; anything else
 * loads in place. showLinkedStory shows a stored linked story through the detail activity, or else
 * asks whether to fetch it in the app or open it in the browser.
 */
package com.talrafen.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.talvatix.mnewsapp.MNStoryDetailActivity;
import com.talvatix.mnewsapp.StoryPageFragment;
import com.talvatix.mnewsapp.utils.MNTamilUtils;
import com.talvatix.mnewsapp.utils.MNUtils;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostsDatabase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TalrafenStoryPageFragment extends StoryPageFragment {

    private static final String TAG = TalrafenStoryPageFragment.class.getSimpleName();

    /**
     * Prefixes tested in shouldOverrideUrlLoading. The archives prefix is stripped to leave the
     * linked story's sid.
     */
    protected static final String ARCHIVES_URL_PREFIX = "http://www.newsportal.example/archives/";
    protected static final String IMAGES_URL_PREFIX = "http://www.newsportal.example/wp-content/uploads";
    /**
     * Also the base of the comments URL built in getHtmlForCurrentStory.
     */
    protected static final String COMMENTS_URL = "http://newsportal.example/app/fbcomments/fb_comments.php";


    /**
     * Packs only the sid and loader URI into the arguments, with no post data.
     */
    public static TalrafenStoryPageFragment create( String sid, String loaderUri ) {
        TalrafenStoryPageFragment fragment = new TalrafenStoryPageFragment();
        Bundle args = new Bundle();
        args.putString( ARG_SID, sid );
        args.putString( MNStoryDetailActivity.ARG_LOADER_URI, loaderUri );
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Packs the whole post as a parcelable. This is the factory the detail activity's pager
     * adapter calls.
     */
    public static TalrafenStoryPageFragment create( Post post ) {
        TalrafenStoryPageFragment fragment = new TalrafenStoryPageFragment();
        Bundle args = new Bundle();
        args.putParcelable( ARG_POSTDATA, post );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    protected void setCurrentStory(  ) {
        // Nothing is done until the WebView exists.
        if ( webView == null ) return;
        // htmlTemplate is kept in a field so the back-to-story link can reload the page without
        // rebuilding it.
        htmlTemplate = getHtmlForCurrentStory();

        // setAcceptThirdPartyCookies exists only from Lollipop on, so older versions skip the
        // call.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }
        webView.getSettings().setJavaScriptEnabled( true );

        webView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Intercept URLs:
                //  - ignore image, attachment and comment links
                //  - linked stories are shown in the app
                //  - Youtube video links open the YouTube app
                Log.d(TAG, "Checking url: " + url );
                // Checks run in order and the first match wins. An upload under the images prefix
                // is therefore dropped by this branch before the later "/uploads/" test is
                // reached.
                if (url.startsWith(IMAGES_URL_PREFIX)) {
                    return true;
                } else if (url.startsWith( COMMENTS_URL ) ) {
                    // The comments link clicked - ignore it
                    return true;
                } else if (url.startsWith( "sellinambacktostory://") ) {
                    // Back button in comments view clicked - so show the whole story
                    view.loadDataWithBaseURL("file:///android_asset/html/",
                            htmlTemplate, "text/html", "UTF-8", null);
                    return true;
                } else if (url.startsWith(ARCHIVES_URL_PREFIX)){
                    // The sid is everything after the prefix; for example, the prefix followed by
                    // "123" gives sid "123", and any trailing slash or query stays attached.
                    String linkedSid = url.substring(ARCHIVES_URL_PREFIX.length());
                    showLinkedStory( linkedSid );
                    return true;
                } else if (url.startsWith("http://www.newsportal.example/?p=" )) {
                    String linkedSid = url.substring("http://www.newsportal.example/?p=".length());
                    showLinkedStory(linkedSid);
                    return true;
                } else if (url.contains( "/attachment/" ) || url.contains("/uploads/") ) {
                    // Attachment and upload links are ignored
                    return true;
                } else if ( url.startsWith( "http://newsportal.example/app" )
                        || url.startsWith( "https://play.google.com/store/apps" ) ) {
                    // Both the site's app link and any store link open this app's own store
                    // listing, not the linked app. The market: scheme is tried first, and the
                    // https store page is the fallback when no store app handles it.
                    final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    return true;
                } else if (url.startsWith("http://www.youtube.com/watch?v=")) {
                    // The video id is the rest of the URL after the watch prefix, so any extra
                    // query parameters stay attached.
                    String videoId = url.substring("http://www.youtube.com/watch?v=".length());
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("vnd.youtube:" + videoId));
                    intent.putExtra("force_fullscreen", true);
                    intent.putExtra("VIDEO_ID", videoId);
                    startActivity(intent);
                    return true;
                } else
                    return false; // other URLs - let the WebView handle this one
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every load, including the back-to-story reload, returns the view to the top.
                webView.scrollTo( 0, 0 );
                webView.pageUp( true );
            }
        });
        // The site is the base URL here, while the back-to-story reload uses the local html asset
        // folder. Relative links therefore resolve differently after that reload.
        webView.loadDataWithBaseURL( "http://newsportal.example", htmlTemplate,
                "text/html", "UTF-8", null );


    }

    /**
     * This page's post, or for another sid the stored one (null when it is not stored), read off
     * the main thread as the store requires.
     */
    @Override
    protected Post getPost( String sid ) {
        if ( sid.equals( mSid ) ) return mPost;
        // The calling thread blocks in get() until the worker finishes. An interruption or a
        // failing query gives null, the same result as a post that is not stored.
        FutureTask<Post> lookup = new FutureTask<>( () -> PostsDatabase.getInstance( appContext ).postDao().postWithId( sid ) );
        new Thread( lookup ).start();
        try {
            return lookup.get();
        } catch ( InterruptedException | ExecutionException e ) {
            return null;
        }
    }

    /**
     * Removes the story from the local store, as a pushed delete_sid does.
     */
    @Override
    protected void postDeleteStory( String sid ) {
        // Runs on a new thread and returns at once; the caller is not told when the row is gone.
        new Thread( () -> PostsDatabase.getInstance( appContext ).postDao().deletePostWithId( sid ) ).start();
    }

    private void showLinkedStory( final String linkedSid ) {
        if ( linkedSid == null ) return;

        Post post = getPost( linkedSid );
        // A post without a title counts as not stored, so the user is asked what to do instead of
        // being shown an empty story.
        if ( post == null || post.getTitle() == null ) {
            final String linkedUrl = "http://newsportal.example/?p=" + linkedSid;
            final FragmentActivity activity = getActivity();
            // The positive button fetches the story into the app through the hosting activity,
            // which must be a TalrafenStoryDetailActivity. The negative button opens the post's
            // web page in a browser.
            new AlertDialog.Builder( activity )
                    .setIcon( R.drawable.ic_launcher )
                    .setTitle( R.string.linked_title )
                    .setPositiveButton( R.string.linked_view_in_app, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((TalrafenStoryDetailActivity)getActivity()).getStoryFromServer( linkedSid );
                        }
                    })
                    .setNegativeButton( R.string.linked_view_on_web, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent linkedStoryIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( linkedUrl) );
                            startActivity( linkedStoryIntent );
                        }
                    })
                    .setMessage(R.string.linked_message)
                    .show();
        } else {
            // The linked story is already stored locally, so show it
            ( (TalrafenStoryDetailActivity) getActivity() ).showPushedStory( linkedSid );
        }
    }


    /**
     * Builds the page HTML from mPost, stores it in htmlTemplate and returns it.
     */
    protected String getHtmlForCurrentStory() {
        String date = "";
        String fullHtmlTemplate = "";
        SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
        SimpleDateFormat dateFormatter2 = new SimpleDateFormat( "EEEE, MMM d, yyyy", Locale.US );
        try {
            // A pubDate in yyyy-MM-dd HH:mm:ss form is rewritten as weekday, month, day and year.
            // An unparsable value is logged and leaves the date empty.
            Date postDate = dateFormatter.parse( mPost.getPubDate() );
            date = dateFormatter2.format( postDate );
        } catch (Exception e) {
           Log.e(TAG, e.getMessage());
        }
        // Reset so a video found for an earlier post does not carry over.
        videoId = "";

        String htmlBody = mPost.getContent();

        // A leading styled div is cut through its first closing tag, where 6 is the length of
        // "</div>". With no closing tag, indexOf gives -1, so the cut starts at index 5.
        if ( htmlBody.startsWith("<div style=\"margin:") ) {
            int removeUpTo = htmlBody.indexOf("</div>") + 6;
            htmlBody = htmlBody.substring( removeUpTo );
        }

        // Remove the AdSense block between the first two plugin markers
        int adSenseStartLoc = htmlBody.indexOf("<!-- Easy Plugin for AdSense");
        // The block must start after index 0. The second marker is searched from 28 characters
        // past the first, which is the marker's length, so the first marker is not found again.
        if ( adSenseStartLoc > 0 ) {
            // Found ad suggestions
            int adSenseEndLoc = htmlBody.indexOf("<!-- Easy Plugin for AdSense", adSenseStartLoc +28);
            // The second marker itself is kept. Every occurrence of the text between the two
            // markers is replaced.
            if ( adSenseEndLoc > adSenseStartLoc ) {
                String adSenseTag = htmlBody.substring( adSenseStartLoc, adSenseEndLoc);
                htmlBody = htmlBody.replace( adSenseTag, "<!-- AdSense Insersion Removed -->");
            }
        }

        // The label switches to a Tamil span when the title contains Tamil characters.
        String commentsTitle = "Comments";
        if ( MNTamilUtils.hasTamil(mPost.getTitle())) {
            commentsTitle = "<span class=\"taml\">கருத்துகள்</span>";
        }

        String commentsUrl = String.format( "%s?refurl=%s&title=%s&sid=%s&device=android",
                COMMENTS_URL,
                mPost.getWebUrl(),
                mPost.getTitle(),
                mPost.getSid() );

        // Comments button markup; not inserted into the page
        String commentsButton;
        commentsButton = String.format( "<a href='%s' class='button'>%s</a><p>&nbsp;</p>", commentsUrl, commentsTitle);

        // Cut off the trailing source note
        int refDiv = htmlBody.indexOf("<div><em>Source:" );
        // Markers at index 0 are left in place, since this check and the next require a position
        // greater than 0.
        if ( refDiv > 0 ) {
            htmlBody = htmlBody.substring( 0, refDiv );
        }

        int postUrlMsg = htmlBody.indexOf("<p>The post <a rel=\"nofollow\"" );
        if ( postUrlMsg > 0 ) {
            // Remove the 'The post ...' footer
            htmlBody = htmlBody.substring( 0, postUrlMsg);
        }
        // Collapse the blank paragraphs before the related posts block
        htmlBody = htmlBody.replaceAll( "</p>\\s(<p>&nbsp;</p>\\s){0,15}<div class='yarpp-related-rss'>",
                "</p><p>&nbsp;</p>\n<div class='yarpp-related-rss'>" );

        String thumbNailUrl = "";
        String videoUrl = "";

        // Vimeo is checked before YouTube, so a body containing both gets the Vimeo link. The
        // Vimeo thumbnail is the post's full image, while the YouTube thumbnail is derived from
        // the video id.
        if ( htmlBody.contains( "player.vimeo.com" ) ) {
            videoId = MNUtils.getVimeoVideoIdFromContent( htmlBody );
            videoUrl = String.format( "http://player.vimeo.com/video/%s?autoplay=1", videoId );
            thumbNailUrl = mPost.getFullImageUrl();
        } else if ( htmlBody.contains( "youtube.com/embed" )) {
            videoId = MNUtils.getYouTubeVideoIdFromContent( htmlBody );
            videoUrl = String.format( "http://www.youtube.com/watch?v=%s", videoId );
            thumbNailUrl = String.format( "http://img.youtube.com/vi/%s/sddefault.jpg", videoId );
        }

        // If the htmlBody includes video iframe, replace with thumbnail with linkk to Vimeo/YouTube
        if ( videoId.length() > 0 ) {
            // Look for the follwing tags and replace if found
            // <iframe src="" ... </iframe>
            // <iframe src="" .../>

            String tempHtml = htmlBody.replaceAll(
                    "<iframe.+?src=\\\\?(\\S+).+?(><\\\\?/iframe>|\\\\?/>)",
                    String.format("&nbsp;<div class=\"videobox\"><a href=\"%s\"><span>" +
                                    "<img src=\"%s\" width=\"100%%\"></span></a></div>",
                            videoUrl, thumbNailUrl )
            );
            // Drop any leftover closing iframe tags
            tempHtml = tempHtml.replace( "</iframe>", "");
            // Every matched iframe gets the same box, since only one video id is taken from the
            // body. The pattern allows an optional backslash in the closing tags.
            htmlBody = tempHtml;
        }


        try {
            AssetManager am = getActivity().getAssets();
            // The template is read line by line and joined without line breaks. It is then filled
            // by String.format with five values in order: title, site name, date, body and web
            // URL. Any literal percent sign in the asset must be written as %% for the format call
            // to succeed.
            InputStream is = am.open("html/story_phone_with_css.html");
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            for (String line; (line = r.readLine()) != null; ) {
                fullHtmlTemplate += line;
            }
            r.close();
            is.close();

            String title = mPost.getTitle();

            htmlTemplate = String.format(
                    fullHtmlTemplate,
                    title,
                    "NewsPortal.Example",
                    date,
                    htmlBody,
                    mPost.getWebUrl() );

            // Change style sheet based on langauge and night mode
            if ( ! MNTamilUtils.hasTamil(title) ) {
                // The story has no Tamil characters: switch to _eng.css and "connect.facebook.net/en_US"
                htmlTemplate = htmlTemplate.replace( "_tam.css", "_eng.css" );
                htmlTemplate = htmlTemplate.replace( "connect.facebook.net/ta_IN", "connect.facebook.net/en_US" );
            }
            if ( mSettings.inNightMode() ) {
                // Night mode on: switch to the night style sheet and 'data-colorscheme="dark"'
                htmlTemplate = htmlTemplate.replace( "talrafen_android_day", "talrafen_android_night" );
                htmlTemplate = htmlTemplate.replace( "data-colorscheme=\"light\"", "data-colorscheme=\"dark\"" );
            }

        } catch (Exception e) {
            // A failure while reading or formatting the asset leaves htmlTemplate as it was before
            // this call, and that value is returned.
            e.printStackTrace();
        }

        return htmlTemplate;
    }




}
