/*
 * Stand-in for the obfuscated support-library class FragmentActivity: an Activity whose e() gives
 * the fragment manager. It hands on to the platform Activity and its FragmentManager.
 */
package a.a.a.a;

import android.app.Activity;

public class h extends Activity {
    private l fragments;

    /** The fragment manager of this activity (support name getSupportFragmentManager). */
    public l e() {
        if (fragments == null) {
            fragments = new l(getFragmentManager());
        }
        return fragments;
    }
}
