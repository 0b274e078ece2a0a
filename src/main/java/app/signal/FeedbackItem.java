/*
 * Base for accessories whose outputs and feedback inputs are translated through a state mapping
 * stored under STATE_MAPPING. getStateFor turns a wanted state into the chain of module addresses
 * to drive. createNode turns an address and direction report back into the next state.
 * applyFeedback and hasFeedbackMismatch turn feedback inputs into a bit mask and look the mask up
 * in the mapping. A state found from feedback goes to the controller when there is one, else it is
 * applied locally.
 */
package app.signal;

import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryState6;
import app.layout.model2.ControlElement;
import app.layout.model2.DecoderOptions;
import app.layout.model2.DecoderProperty;
import app.layout.model2.ElementSet;
import app.layout.model2.Indicator;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.SideState;
import app.layout.model2.Signal3;
import app.layout.model2.SignalFactory;
import app.layout.model2.SpecAccess;
import app.layout.model2.StateMapping;
import app.collect.immutable.ByteCodec;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FeedbackItem extends AbstractAccessory implements ControlElement {

    private static final Logger logger25 = Logger.getLogger(FeedbackItem.class.getName());

    /**
     * The initial mapping is stored with storeValue, while later changes go through putValue in
     * setStateMapping.
     */
    protected FeedbackItem(String name, String title, ObjectType type, StateMapping effectMapping) {
        super(name, title, type, AccessoryOutputType.DEFAULT);
        storeValue(DecoderProperty.STATE_MAPPING, effectMapping);
    }

    @Override
    public final boolean isOccupiedBy(ObjectType state) {
        return getStateMapping().isActive(state);
    }

    @Override
    public Indicator getIndicator() {
        return SpecAccess.resolveSpec(this);
    }

    @Override
    public void setStateMapping(StateMapping mapping) {
        putValue(DecoderProperty.STATE_MAPPING, mapping);
    }

    @Override
    public StateMapping getStateMapping() {
        return getValue2(DecoderProperty.STATE_MAPPING, StateMapping.class);
    }

    /**
     * Picks the chain element that carries an output: with pins outputs per element, output index
     * 5 and 2 pins select element 2. A directional element on a 2-pin device is replaced by one at
     * the same number carrying the output's own state. Unassigned or absent elements give null.
     */
    private Address4 getMappedState(RouteOutput property, Address address, int pins) {
        Address4 sw =  address.getAt(property.getIndex()/pins);
        if(sw==null || sw.isUnassigned()) {
            return null;
        } else if(sw.isDirectional() && pins==2) {
            return Address4.of(sw.getNumber(), property.getState());
        } else {
            return sw;
        }
    }

    @Override
    public final Address getStateFor(ObjectType state) {
        Address s = getSwitchState();
        if(s==null || s.getHead().isUnassigned()) {
            return null;
        }
        AccessoryOutputType p = getStateObject();
        StateMapping m = getStateMapping();
        RouteOutputSet statement = m.findByState(state);
        int wanted = statement!=null ? statement.size() : 0;
        if(wanted==0) {
            return null;
        }
        // Devices with fewer than two outputs per address yield no chain.
        int pins = p.getCapacity();
        if(pins<2) {
            return null;
        }
        Address result = null;
        // Iterating from the last output and prepending with cons leaves the chain in output
        // order; a null from getMappedState is passed to cons as is.
        while(wanted--!=0) { // built from the last output backwards
            Address4 moduleAddress = getMappedState(statement.getOutput(wanted), s, pins);
            result = Address.cons(moduleAddress, result);
        }
        return result;
    }

    /**
     * Bit i is set when input i's enabled flag equals its side's lock flag. Inputs without a side,
     * and inputs past the device's output count, leave their bit clear. For example, input 0
     * enabled and locked plus input 1 enabled but unlocked gives mask 1.
     */
    private int computeFeedbackMask(ElementSet feedback, int p) {
        int feedbackMax = Math.min(feedback.size(), p);
        int auxFeedback = 0;
        for(int i=0; i<feedbackMax; i++) {
            SideState d = feedback.get(i);
            Signal3 signal = d.getSide();
            if(signal!=null) {
                boolean locked = signal.isLocked();
                if(!(d.isEnabled()^locked)) {
                    auxFeedback |= 1<<i;
                }
            }
        }
        Logger logger = logger25;
        if(logger.isLoggable(Level.FINER)) {
            logger.finer(ByteCodec.binaryString(auxFeedback, feedbackMax,
                    "Feedback mask is "));
        }
        return auxFeedback;
    }

    protected final void applyFeedback(ElementSet feedback) {
        StateMapping layout = getStateMapping();
        int pins = layout.getOutputCount();
        // The mask is matched with getTail() as the reference state; no match leaves the item
        // unchanged.
        RouteOutputSet statement = layout.findState(computeFeedbackMask(feedback, pins), getTail());
        if(statement!=null) {
            ObjectType state = statement.getSource();
            // With no manager, the state is applied locally through applyState.
            SignalFactory agent = getController();
            if(agent!=null) {
                agent.updateState(this, state);
            } else {
                applyState(state);
            }
        }
    }

    @Override
    public ObjectType createNode(int address, AccessoryState3 effect,
                                 boolean updateCache) {
        Address s = getSwitchState();
        if(s!=null && !s.getHead().isUnassigned() && getStateObject().hasWideAddress()) {
            StateMapping m = getStateMapping();
            // Mappings without a unique target always answer NO.
            if(!m.hasUniqueTarget()) {
                return AccessoryState6.NO;
            }
            int index = 0;
            while (s != null) {
                Address4 address4 = s.getHead();
                if(address4.getNumber()==address) {
                    AccessoryState3 g = address4.getDirection();
                    if (g.isBoth() || g == effect) {
                        // Each chain element owns two output slots, and a both-direction element
                        // reporting red takes the second. For example, the third element (index 2)
                        // with a both-direction head gives slot 5 for a red effect and slot 4 for
                        // any other.
                        int slot = 2*index;
                        if (g.isBoth() && effect.isRed()) {
                            slot++;
                        }
                        RouteOutput property = RouteOutput.of(slot);
                        return m.nextState(getTail(), property);
                    }
                }
                s = s.getTail();
                index++;
            }
        }
        return AccessoryState6.NO;
    }

    /**
     * With no feedback inputs, a mismatch is reported exactly when the FEEDBACK option is set.
     * Otherwise the mask, looked up with the given state as reference, must map to a statement
     * whose source equals that state.
     */
    protected final boolean hasFeedbackMismatch(ElementSet feedback, ObjectType state) {
        if(feedback.isEmpty()) {
            return hasFlag(DecoderOptions.FEEDBACK);
        } else {
            StateMapping layout = getStateMapping();
            int pins = layout.getOutputCount();
            RouteOutputSet statement = layout.findState(computeFeedbackMask(feedback, pins), state);
            return statement==null || !statement.getSource().equals(state);
        }
    }
}
