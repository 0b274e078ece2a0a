/*
 * Stand-in for the obfuscated support-library class PagerTitleStrip (the platform has none): shows
 * the titles of the previous, current and next page of the pager it sits in; a tap on a
 * neighbour's title turns to that page.
 */
package a.a.a.e;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class o extends LinearLayout {
    private final TextView previous;
    private final TextView title;
    private final TextView next;
    private b0 pager;

    public o(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        previous = addTitle(context, Gravity.START, -1);
        title = addTitle(context, Gravity.CENTER_HORIZONTAL, 0);
        next = addTitle(context, Gravity.END, 1);
    }

    private TextView addTitle(final Context context, final int gravity, final int step) {
        final TextView view = new TextView(context);
        view.setGravity(gravity);
        view.setPadding(8, 8, 8, 8);
        if (step != 0) {
            view.setAlpha(0.6f);
            view.setOnClickListener(v -> {
                if (pager != null) {
                    pager.L(pager.getCurrentItem() + step, true);
                }
            });
        }
        addView(view, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    void attach(final b0 pager) {
        this.pager = pager;
        update();
    }

    /** Shows the titles around the pager's current page. */
    void update() {
        final var adapter = pager == null ? null : pager.getAdapter();
        final int current = pager == null ? 0 : pager.getCurrentItem();
        final int count = adapter == null ? 0 : adapter.f();
        previous.setText(current - 1 >= 0 && current - 1 < count ? adapter.h(current - 1) : null);
        title.setText(current < count ? adapter.h(current) : null);
        next.setText(current + 1 < count ? adapter.h(current + 1) : null);
    }
}
