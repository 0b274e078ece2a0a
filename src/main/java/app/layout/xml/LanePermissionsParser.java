/*
 * Parses a "permissions" element into a TurnoutSet, a list of lane references plus an
 * access-forbidden flag. Each "lane" child is looked up by name in the display's tracker. Known
 * lanes are added with their side, while unknown lanes are logged and skipped rather than failing
 * the parse. begin clears the list and reads the flag, and buildPermissions or result combines
 * both.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.RailDevice;
import app.layout.model2.ReferenceItem;
import app.layout.model2.TrackSide;
import app.layout.model2.TurnoutSet;
import app.layout.model2.PointListener;
import app.xml.XmlUtil;

import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LanePermissionsParser extends BaseElementParser<TurnoutSet> {

    private static final Logger LOG = Logger.getLogger(LanePermissionsParser.class.getName());
    private final ArrayBuilder<ReferenceItem> lanes;
    private final PointListener permissionSource;
    /**
     * Defaults to true both here and when the attribute is absent in begin.
     */
    private boolean accessForbidden;
    private LanePermissionsState state;

    public LanePermissionsParser(ParseContext context) {

        super(context);

        this.accessForbidden = true;
        this.state = LanePermissionsState.NONE;
        this.lanes = ArrayBuilder.create();
        // Tracker from the display, used as the source of lanes named in child elements.
        this.permissionSource = context.getDisplay().getTracker();
    }

    @Override
    public void startChildElement(String tag, Attributes atts) throws SAXException {

        switch (state) {
            case NONE:
                if ("lane".equals(tag)) {

                    state = LanePermissionsState.LANE;
                    String name = XmlUtil.requiredStringAttribute(tag, atts, "name");
                    RailDevice lm = permissionSource.findByName(name);
                    // A missing lane only produces a warning; the rest of the permissions are
                    // still collected.
                    if (lm != null) {
                        // The side defaults to BOTH when it is not given.
                        TrackSide side = XmlUtil.enumAttributeOrDefault(tag, atts, "side", TrackSide.BOTH);
                        ReferenceItem entry = ReferenceItem.create(lm, side);
                        lanes.add(entry);
                    } else {
                        LOG.warning("Lane '" + name + "' does not exist " + "so permission is dropped.");
                    }
                } else
                    unexpectedChild(tag);
                break;

            case LANE:
                unexpectedChild(tag);
                break;
        }
    }

    @Override
    public void clear() {
        lanes.clear();
    }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        switch (state) {
            case NONE:
                closeIfMatches(tag);
                break;

            // Returning to NONE on the lane's end tag lets the following lane siblings be
            // accepted.
            case LANE:
                state = LanePermissionsState.NONE;
                break;
        }
    }

    @Override
    public String tagName() {
        return "permissions";
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        String tag = tagName();

        // Clearing first drops lanes left over from an earlier permissions element handled by this
        // parser.
        clear();
        accessForbidden = XmlUtil.optionalBoolean(tag, atts, "access-forbidden", true);
        state = LanePermissionsState.NONE;
    }

    @Override
    public TurnoutSet result() {

        return buildPermissions();
    }

    public final TurnoutSet buildPermissions() {

        return TurnoutSet.of(lanes.build(), accessForbidden);
    }

    private enum LanePermissionsState {
        NONE, LANE
    }
}
