/*
 * Measures text for the Paint it shares with its creator: font metrics are fetched once and cached
 * until invalidate is called, while width is measured afresh from the current text on every call.
 */
package app.render;

import android.graphics.Paint;

import app.draw.TextBox;

public final class PaintTextMetrics implements TextBox {
    private final Paint paint;
    private final Paint.FontMetrics fontMetrics;
    private String text = "";
    private boolean metricsStale = true;

    public PaintTextMetrics(Paint p) {
        paint = p;
        fontMetrics = new Paint.FontMetrics();
    }

    private void refreshMetrics() {
        if (metricsStale) {
            paint.getFontMetrics(fontMetrics);
            metricsStale = false;
        }
    }

    @Override
    public double getHeight() {
        refreshMetrics();
        // ascent is negative above the baseline, so an ascent of -12, a descent of 3 and a leading
        // of 1 give a height of 16.
        return fontMetrics.descent + fontMetrics.leading - fontMetrics.ascent;
    }

    @Override
    public double getWidth() {
        return paint.measureText(text);
    }

    @Override
    public void setText(String s) {
        text = s;
    }

    public double getAscent() {
        refreshMetrics();
        return -fontMetrics.ascent;
    }

    public void invalidate() {
        metricsStale = true;
    }
}
