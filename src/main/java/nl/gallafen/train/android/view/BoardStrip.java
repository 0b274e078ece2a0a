/*
 * Exposes the two-argument constructor with context and attributes so the view can be inflated
 * from layout XML.
 */
package nl.gallafen.train.android.view;

import a.a.a.e.o;

import android.content.Context;
import android.util.AttributeSet;

public final class BoardStrip extends o {
    public BoardStrip(final Context context, final AttributeSet set) {
        super(context, set);
    }
}
