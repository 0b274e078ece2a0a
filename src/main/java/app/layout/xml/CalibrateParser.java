/*
 * Reads a calibrate element whose locomotive and car sections each hold a speed-info child, and
 * pushes the result into the layout listener when the element closes. A small state machine
 * records which section is open. Speed-info parsing is handed to one shared SpeedInfoParser, and
 * childFinished stores its output in the locomotive or car slot according to that state. The
 * element yields no value of its own: result is null, and the effect is the two applyCalibration
 * calls made on the closing tag.
 */
package app.layout.xml;

import app.layout.model2.FeedbackDuo;
import app.layout.model2.LayoutListener;
import app.layout.model2.RollingStockType;
import app.layout.model2.SignalLookup;
import app.xml.XmlElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class CalibrateParser extends BaseElementParser<Object> {
    private enum CalibrateState {
        NONE, LOC, LOC_INFO, CAR, CAR_INFO, OLD_INFO
    }

    private SignalLookup locoInfo;
    private SignalLookup carInfo;
    private CalibrateState state = CalibrateState.NONE;
    /**
     * Field initializers run after the super constructor returns, so the context is available
     * here.
     */
    private final LayoutListener registry = getContext().getIterator();
    private final SpeedInfoParser calibrator;

    public CalibrateParser(ParseContext context) {
        super(context);
        calibrator = new SpeedInfoParser(context);
    }

    @Override
    public Object result() {
        return null;
    }

    @Override
    public void startChildElement(String localName, Attributes attributes) throws SAXException {
        final CalibrateState newState;
        switch (state) {
            // If none of the three names matches, control falls through into default and the child
            // is reported as unexpected.
            case NONE: {
                if ("locomotive".equals(localName)) {
                    newState = CalibrateState.LOC;
                    break;
                }
                if ("car".equals(localName)) {
                    newState = CalibrateState.CAR;
                    break;
                }
                // A speed-info directly under calibrate, outside any locomotive or car section, is
                // tracked as OLD_INFO and its result lands in the car slot.
                if ("speed-info".equals(localName)) {
                    state = CalibrateState.OLD_INFO;
                    enterChild(calibrator, attributes);
                    return;
                }
            }
            default:
                unexpectedChild(localName);
                return;
            case LOC: {
                if ("speed-info".equals(localName)) {
                    state = CalibrateState.LOC_INFO;
                    enterChild(calibrator, attributes);
                    return;
                }
                unexpectedChild(localName);
                return;
            }
            case CAR: {
                if ("speed-info".equals(localName)) {
                    state = CalibrateState.CAR_INFO;
                    enterChild(calibrator, attributes);
                    return;
                }
                unexpectedChild(localName);
                return;
            }
        }
        state = newState;
    }

    @Override
    public void clear() {
        // Both slots start at the default duo, so a calibrate element without a locomotive or car
        // section still applies a defined value for it.
        carInfo = locoInfo = FeedbackDuo.DEFAULT_DUO;
    }

    @Override
    public void endElement(String localName, CharSequence content) throws SAXException {
        final CalibrateState newState;
        switch (state) {
            case NONE:
                // Only the calibrate closing tag applies the collected values; any other end tag
                // in this state is ignored.
                if (tagName().equals(localName)) {
                    registry.applyCalibration(RollingStockType.LOCOMOTIVE, locoInfo);
                    registry.applyCalibration(RollingStockType.CAR, carInfo);
                    returnToParent();
                }
                return;
            case LOC:
            case CAR:
            case OLD_INFO:
                newState = CalibrateState.NONE;
                break;
            case LOC_INFO:
            case CAR_INFO:
                newState = CalibrateState.LOC;
                break;
            default:
                return;
        }
        state = newState;
    }

    @Override
    public String tagName() {
        return "calibrate";
    }

    @Override
    public void begin(Attributes attributes) {
        clear();
        state = CalibrateState.NONE;
    }

    @Override
    public void childFinished(XmlElementHandler<?> child) {
        if (calibrator == child) {
            // A finish in any other state returns early, leaving the stored values and the state
            // untouched, as does a child other than the speed-info parser.
            final CalibrateState newState;
            switch (state) {
                case LOC_INFO -> {
                    locoInfo = calibrator.createSpeedInfo();
                    newState = CalibrateState.LOC;
                }
                case CAR_INFO -> {
                    carInfo = calibrator.createSpeedInfo();
                    newState = CalibrateState.CAR;
                }
                case OLD_INFO -> {
                    carInfo = calibrator.createSpeedInfo();
                    newState = CalibrateState.NONE;
                }
                default -> {
                    return;
                }
            }
            state = newState;
        }
    }
}
