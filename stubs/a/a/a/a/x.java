/*
 * Stand-in for the obfuscated support-library class NavUtils (Up navigation). It hands on to the
 * platform Activity, which reads the parent from the manifest's parentActivityName, and goes up
 * the plain way: the parent is brought back over this activity, which finishes.
 */
package a.a.a.a;

import android.app.Activity;
import android.content.Intent;

public final class x {
    private x() {
    }

    /** getParentActivityIntent: the declared parent, or null */
    public static Intent a(final Activity activity) {
        return activity.getParentActivityIntent();
    }

    /** navigateUpTo: back to the given parent, finishing this activity */
    public static void d(final Activity activity, final Intent upIntent) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
