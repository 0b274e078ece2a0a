/*
 * Stand-in for the obfuscated support-library class FragmentPagerAdapter: gives the pager (b0) its
 * page count, titles and page fragments, and shows a page through the platform FragmentManager.
 */
package a.a.a.a;

import android.app.Fragment;
import android.app.FragmentManager;

public abstract class q {
    private final FragmentManager manager;

    public q(final FragmentManager fm) {
        this.manager = fm;
    }

    /** getCount */
    public abstract int f();

    /** getPageTitle; none by default */
    public CharSequence h(final int position) {
        return null;
    }

    /** getItem: a new fragment for the page */
    public abstract Fragment v(final int position);

    /**
     * Replaces the fragment in the pager's container by the one for the given position; a position
     * outside the pages leaves the container empty. Used by the pager.
     */
    public final void showPage(final int containerId, final int position) {
        if (manager.isDestroyed()) {
            return;
        }
        final var transaction = manager.beginTransaction();
        final Fragment old = manager.findFragmentById(containerId);
        if (old != null) {
            transaction.remove(old);
        }
        final Fragment page = position >= 0 && position < f() ? v(position) : null;
        if (page != null) {
            transaction.add(containerId, page);
        }
        transaction.commitNowAllowingStateLoss();
    }
}
