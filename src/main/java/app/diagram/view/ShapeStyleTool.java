/*
 * Phase timer whose period comes from the signal type's region speed. While the repeat mode for
 * the current line style is not NONE it is registered on the owner, and while isOn holds
 * getLineStyle reports the line's opposite. stop resets both type and line style to NONE.
 */
package app.diagram.view;

import app.layout.model2.BaseAspect;
import app.layout.model2.ContactMode;
import app.layout.model2.RouteSegment;
import app.layout.model2.SignalType;

public final class ShapeStyleTool extends PhaseTimer {

    private SignalType style;
    private RouteSegment lineStyle;
    private ContactMode fillState;

    public ShapeStyleTool(TickScheduler sch, SignalType st) {
        super(sch, st.getRegion().getSpeed());
        this.style = st;
        this.lineStyle = st.getDefaultAspect();
        // Starts unregistered with fill state NONE; only setLineStyle with a different line can
        // register it.
        this.fillState = ContactMode.NONE;
    }

    @Override
    public void stop() {
        // The type is reset first, so the repeat mode for the NONE line style is looked up on
        // SignalType.NONE.
        setStyle(SignalType.NONE);
        setLineStyle(BaseAspect.NONE);
    }

    @Override
    protected boolean isEnabled() {
        return !fillState.isNone();
    }

    public RouteSegment getLineStyle() {
        RouteSegment line = this.lineStyle;
        return isOn() ? line.getOpposite() : line;
    }

    public final SignalType getStyle() {
        return style;
    }

    /** Set new fill state. Enable or disable the scheduler as necessary. */
    public void setLineStyle(RouteSegment line) {
        if (this.lineStyle != line) {
            this.lineStyle = line;
            ContactMode nState = style.getRepeatModeFor(line);
            if (fillState != nState) {
                // Leaving NONE registers after refreshPhase, entering NONE unregisters, and a
                // change between two non-NONE modes keeps the registration.
                if (nState.isNone()) {
                    if (!fillState.isNone()) {
                        owner.removeListener(this);
                    }
                }
                else if (fillState.isNone()) {
                    refreshPhase();
                    owner.addListener(this);
                }
                fillState = nState;
            }
        }
    }

    /**
     * Changes only the period; fill state is recomputed by the next setLineStyle.
     */
    public final void setStyle(SignalType st) {
        if (this.style != st) {
            this.style = st;
            setPeriod(st.getRegion().getSpeed());
        }
    }

}
