/*
 * A view whose onInterceptTouchEvent always returns false, so touch events go on to its children
 * instead of being taken by this view.
 */
package nl.gallafen.train.android.view;

import a.a.a.e.b0;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class BoardPager extends b0 {
    public BoardPager(final Context context, final AttributeSet set) {
        super(context, set);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return false;
    }
}
