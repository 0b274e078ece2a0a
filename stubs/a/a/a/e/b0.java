/*
 * Stand-in for the obfuscated support-library class ViewPager (the platform has none): a small
 * pager that shows the adapter's current page below its title strip (a child o, if any). Pages
 * change by L(int, boolean) or by a tap on a neighbour's title in the strip.
 */
package a.a.a.e;

import a.a.a.a.q;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class b0 extends LinearLayout {
    private q adapter;
    private int current;
    private o strip;

    public b0(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The page fragments go into this view, so it needs an id.
        if (getId() == View.NO_ID) {
            setId(View.generateViewId());
        }
    }

    /** The strip keeps its own size; a page fills the rest. */
    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        if (child instanceof o) {
            strip = (o) child;
            strip.attach(this);
            super.addView(child, index, params);
        } else {
            super.addView(child, index, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    public void setAdapter(final q adapter) {
        this.adapter = adapter;
        current = 0;
        showCurrent();
    }

    q getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    /** setCurrentItem; positions outside the pages are clamped */
    public void L(final int item, final boolean smoothScroll) {
        if (adapter == null) {
            return;
        }
        final int target = Math.max(0, Math.min(item, adapter.f() - 1));
        if (target != current) {
            current = target;
            showCurrent();
        }
    }

    private void showCurrent() {
        if (adapter != null) {
            adapter.showPage(getId(), current);
        }
        if (strip != null) {
            strip.update();
        }
    }
}
