/*
 * Stand-in for the obfuscated support-library class NavUtils (Up navigation), for navigateUpTo: it
 * goes up the plain way, the parent is brought back over this activity, which finishes. (The
 * platform's Activity.navigateUpTo starts no activity under Robolectric; the parent intent is the
 * platform's Activity.getParentActivityIntent.)
 */
package a.a.a.a;

import android.app.Activity;
import android.content.Intent;

public final class x {
    private x() {
    }

    /** navigateUpTo: back to the given parent, finishing this activity */
    public static void d(final Activity activity, final Intent upIntent) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
