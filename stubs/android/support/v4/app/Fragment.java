// Stand-in for the old support library's Fragment, which Glide 3 refers to; the app uses AndroidX's.
package android.support.v4.app;

public class Fragment {
}
