package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support-v4 library's FragmentActivity (served only as an AAR): the game uses it
 * as a plain Activity.
 */
public class FragmentActivity extends Activity {
}
