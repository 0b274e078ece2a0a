package accessory.pm32;

import app.layout.model2.Address;
import app.layout.model2.Block;
import app.layout.model2.ContactMode;
import app.layout.model2.ControlElement;
import app.layout.model2.DecouplerState;
import app.layout.model2.ImpulseType;
import app.layout.model2.Junction;
import app.layout.model2.LightState;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.RouteSegment;
import app.layout.model2.Signal;
import app.layout.model2.SignalFactory;
import app.layout.model2.SignalSource2;
import app.layout.model2.SignalType;
import app.layout.model2.StateMapping;
import app.collect.immutable.ImmutableList;

import java.util.Collection;

/**
 * Set turnouts, decouplers, lights and signals to a requested state.
 */
public final class RouteSetter {

	/**
	 * Applies the requested state to a block and sends the matching decoder events. Only when the
	 * state was applied and the block cannot enter it is the state queued again at age plus block
	 * index.
	 */
	public static void update(Block block, ObjectType object, int age,
			SignalFactory factory, ThreeIntListener listener) {
		Address sw = block.getSwitchState();
		boolean unchanged;
		switch (block.getType()) {
		case DECOUPLER:
			SignalSource2 source = (SignalSource2) block;
			ImpulseType impulse = source.getSignal();
			// Decoder events use the first address minus one.
			int decoder = sw.getFirstAddress() - 1;
			if (impulse.isPulse()) {
				unchanged = true;
				DecouplerState state = (DecouplerState) object;
				factory.setState(source, state);
				if (state.isActive()) {
					// Integer scaling truncates, so age 500 gives 30 and any age below 17 gives 0.
					int time = 60 * age / 1000; // scaled by 60/1000
					listener.onEvent(decoder, 2, time);
				} else {
					listener.onEvent(decoder, 0, 0);
				}
			} else {
				unchanged = routeTrack(sw, source, object, factory, listener);
			}
			break;

		// Blocks that are not ControlElements leave unchanged false, so no event is sent and
		// nothing is queued.
		default:
			unchanged = false;
			if (block instanceof ControlElement) {
				ControlElement track = (ControlElement) block;
				unchanged = routeTrack(sw, track, object, factory, listener);				
			}
			break;
			
		case SIGNAL:
			unchanged = routeSignal(sw, (Junction) block, (RouteSegment) object, factory, listener);
			break;
			
		case LIGHT:
			Signal light = (Signal) block;
			LightState lightState = (LightState) object;
			int lightDecoder = sw.getFirstAddress() - 1;
			int value = lightState.isOn() ? 2 : 0;
			factory.setState(light, lightState);
			listener.onEvent(lightDecoder, value, 0);
			unchanged = true;
			break;
		}

		// Only runs when routing succeeded. A failed mapping lookup never queues a state.
		if (unchanged && !block.canEnter(object)) {
			int length = age + block.getIndex();
			factory.setStateAt(block, object, length);
		}
	}
	
	/**
	 * Try to route state into switch
	 * @param sw starting address of switch
	 * @param switchControl switch to operate
	 * @param state desired state of switch
	 * @param factory receiver of the new state
	 * @param chain receiver for generated outputs
	 */
	public static boolean routeTrack(Address sw, ControlElement switchControl,
			ObjectType state, SignalFactory factory, ThreeIntListener chain) {
		StateMapping mapping = switchControl.getStateMapping();
		RouteOutputSet routeSet = mapping.findByState(state);
		if (routeSet != null && routeSet.isPositive()) {
			factory.setState(switchControl, state);
			for (RouteOutput output : routeSet.getOutputs()) {
				// Channel is the switch address at the output index, minus one. Off sends 0, every
				// other state sends 2.
				chain.onEvent(sw.endAt(output.getIndex()) - 1, output.getState().isHidden() ? 0 : 2, 0);
			}
			return true;
			
		} else {
			// Without a positive mapping nothing is set and no event is sent.
			return false;
		}
	}
	
	/**
	 * Command light signal.
	 * @param sw address of light signal
	 * @param light light signal object
	 * @param segment requested signal state
	 * @param factory receiver of the new state
	 * @param chain output for generated decoder channels
	 */
	public static boolean routeSignal(Address sw, Junction light, RouteSegment segment,
			SignalFactory factory, ThreeIntListener chain) {
		StateMapping routeSet = light.getStateMapping();
		
		RouteOutputSet routeSignals = routeSet.findByState(segment);
		if (routeSignals != null && routeSignals.isPositive()) {
			SignalType type = light.getSignalType();
			// Same scale as decoupler impulses, e.g. a 1000 ms duration gives 60.
			int fadeTime = type.getRegion().getSpeed() * 60 / 1000;
			// A zero fade time forces NONE, so every aspect output becomes steady.
			ContactMode mode = fadeTime == 0 ? ContactMode.NONE : type.getRepeatModeFor(segment);
			factory.setState(light, segment);
			ImmutableList<RouteOutput> aspects = routeSignals.getOutputs();

			// split outputs into steady outputs and timed impulse outputs
			int count = aspects.size();
			ImmutableList<RouteOutput> mainAspects = ImmutableList.empty();
			Collection<RouteOutput> contactAspects = ImmutableList.empty();
			// SINGLE makes the first output timed and DOUBLE the first two; the rest stay steady.
			// With too few outputs, all of them are timed.
			if (count > 0) {
				switch (mode) {
				case NONE:
					mainAspects = aspects;
					break;
				case SINGLE:
					if (count > 1) {
						contactAspects = aspects.subList(0, 1);
						mainAspects = aspects.subList(1, count);
					} else {
						contactAspects = aspects;						
					}
					break;
				case DOUBLE:
					if (count > 2) {
						contactAspects = aspects.subList(0, 2);
						mainAspects = aspects.subList(2, aspects.size());
					} else {
						contactAspects = aspects;						
					}
					break;
				case ALL:
					contactAspects = aspects;
					break;
				}
			}
			
			// turn off all outputs
			count = routeSet.getOutputCount();
			for (int i=0; i<count;i++) {
				chain.onEvent(sw.endAt(i) - 1, 0, 0);
			}
			
			// turn on steady outputs
			for (RouteOutput o : mainAspects) {
				// Steady outputs are addressed by aspect index, while routeTrack uses the output
				// index.
				chain.onEvent(sw.endAt(o.getIndex()) - 1, 2, 0);
			}
			
			// turn on impulse outputs
			for (RouteOutput o : contactAspects) {
				// Timed outputs send value 4 together with the fade time.
				chain.onEvent(sw.endAt(o.getIndex()) - 1, 4, fadeTime);
			}

			return true;
		} else {
			return false;
		}
	}

}
