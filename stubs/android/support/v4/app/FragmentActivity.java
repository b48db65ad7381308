// Stand-in for the old support library's FragmentActivity, which Glide 3 refers to; the app uses AndroidX's.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
