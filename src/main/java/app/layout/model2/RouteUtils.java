package app.layout.model2;

import app.signal.BasePanelDevice;
import app.station.Accessory;

public final class RouteUtils {

    /**
     * With a control role (master or slave), only the interface types that take vehicles of a block
     * are allowed (as app.signal.Locomotive decides for locos); otherwise every accessory is.
     */
    public static boolean isAllowed(RouteView view, Accessory accessory) {
        if (view.getLayoutEditor().getSummary().isEnabled()) {
            return accessory.getType().isDinamoOrUcci();
        } else {
            return true;
        }
    }

    /**
     * A null accessory counts as free; otherwise its track state must be active (STOP, GO and up).
     */
    public static boolean isFree(Accessory accessory) {
        return accessory == null || accessory.getOptions().isActive();
    }

    /**
     * Address is copied only if valid and panel only if non-null; otherwise the copy keeps its own
     * value.
     */
    public static void copyContents(BasePanelDevice copy, BasePanelDevice original) {
        Accessory panel = original.getInterface();
        Address3 address = original.getId();

        if (address.isValid()) {
            copy.setId(address);
        }
        if (panel != null) {
            copy.setPanel(panel);
        }
    }

}
