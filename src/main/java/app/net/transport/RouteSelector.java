package app.net.transport;

import app.collect.immutable.ImmutableList;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.AccessoryState3;
import app.layout.model2.Address;
import app.layout.model2.Block;
import app.layout.model2.Device;
import app.layout.model2.Indicator;
import app.layout.model2.LightState;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.StateMapping;

import java.util.Collection;

/**
 * Static helpers that resolve a block's switch address for a target state and choose the state
 * node to remove from a block.
 */
public final class RouteSelector {

    /**
     * Returns the switch route address for a block given its target state.
     *
     * When the block's output type has a driver and a wide address, the block
     * resolves the address for the state itself.
     *
     * Otherwise the block switch address is combined with the state mapping
     * of its indicator, or with a state derived from the target for lights.
     *
     * @param block  the source block
     * @param targetState the desired target state object
     * @return the resolved switch address, or {@code null} if unresolvable
     */
    public static Address findRoute(Block block, ObjectType targetState) {

        AccessoryOutputType controlPoint = block.getStateObject();

        // With both a driver and a wide address, the block resolves the address itself and its
        // switch state is never read.
        if (controlPoint.hasDriver() && controlPoint.hasWideAddress()) {
            return block.getStateFor(targetState);
        }

        Address baseAddress = block.getSwitchState();
        if (baseAddress == null) return null;

        Indicator indicator = block.getIndicator();

        if (indicator instanceof Device) {
            StateMapping kind = ((Device) indicator).getKind();
            RouteOutputSet mapping = kind.findByState(targetState);
            // Gives null when the indicator's mapping has no entry for the target state.
            return mapping != null ? mapping.buildChain(baseAddress) : null;
        }

        // Non-device indicator
        switch (indicator.getType()) {
            case LIGHT: {
                // For LIGHT indicators the target state must be a LightState, or this cast throws
                // ClassCastException.
                LightState targetLight = (LightState)targetState;
                AccessoryState3 state = targetLight.isGreen() ? AccessoryState3.GREEN : AccessoryState3.RED;
                return Address.of(baseAddress.getNumber(), state);
            }
            default:
                break;
        }
        return null;

    }

    /**
     * Selects the mapping that contains the output for the given index and state
     * and shares the most outputs with the mapping of the block's head, and passes
     * its source state to the block.
     */
    public static void setPriority(Block block, int targetPriority, AccessoryState3 state) {

        Address baseAddress = block.getSwitchState();
        if (baseAddress == null) return;

        Indicator indicator = block.getIndicator();

        if (indicator instanceof Device) {
            StateMapping scheme = ((Device) indicator).getKind();
            int priorityIndex = baseAddress.indexOf(targetPriority);
            // Nothing is removed when targetPriority is not part of the base address.
            if (priorityIndex < 0) return;

            RouteOutput priorityOutput = RouteOutput.of(priorityIndex, state);

            RouteOutputSet targetMapping = scheme.findByState(block.getHead());
            // The head must have a mapping in the scheme, because its outputs are read without a
            // null check.
            Collection<RouteOutput> targetOutputs = targetMapping.getOutputs();

            int overlapCount = 0;
            ObjectType victim = null;

            // Find the mapping that contains the priority
            // output and overlaps most with the target

            for (RouteOutputSet other : scheme.getStates()) {
                if (other == targetMapping) continue;

                ImmutableList<RouteOutput> otherOutputs = other.getOutputs();
                int position = otherOutputs.indexOf(priorityOutput);
                if (position < 0) continue;

                int count = countRemaining(otherOutputs, targetOutputs, position);
                // The comparison is strict, so on a tie the first mapping in getStates order wins.
                // Every count is at least 1, so any mapping holding the priority output can be
                // chosen.
                if (count > overlapCount) {
                    victim = other.getSource();
                    overlapCount = count;
                }
            }

            if (victim != null) {
                block.switchToState(victim);
            }
        } else {
            switch (indicator.getType()) {
                case LIGHT:
                    // For lights, the node removed is the one matching the given colour.
                    block.switchToState(state.isRed() ? LightState.RED : LightState.GREEN);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Starts at 1 so the output at position exclude counts itself, then adds each other candidate
     * output found in target. For candidate [p, a, b] with only a in target and exclude 0, the
     * result is 2.
     */
    private static int countRemaining(ImmutableList<RouteOutput> candidate,
                                      Collection<RouteOutput> target,
                                      int exclude) {
        int matches = 1;
        int size = candidate.size();
        for (int i = 0; i < size; i++) {
            if (i != exclude && target.contains(candidate.get(i))) {
                matches++;
            }
        }
        return matches;
    }
}
