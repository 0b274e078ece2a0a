package app.station;

import app.layout.model2.AccessoryState6;
import app.layout.model2.Block;
import app.layout.model2.ControlElement;
import app.layout.model2.LeveledSoundState;
import app.layout.model2.LightState;
import app.layout.model2.LightType;
import app.layout.model2.ObjectType;
import app.layout.model2.RouteElement;
import app.layout.model2.RouteOutput;
import app.layout.model2.RouteOutputSet;
import app.layout.model2.ShiftTableState;
import app.layout.model2.Signal;
import app.layout.model2.TransferTable;
import app.layout.model2.TurntablePosition;
import app.collect.immutable.ImmutableList;

import java.util.Iterator;

/**
 * Lookup information from a Block.
 */
public final class RouteLookups
{
    /**
     * Get the index in a block that belongs to the given key.
     *
     * @param block The block to search in.
     * @param key   The key to search with.
     * @param step  The sequence of the current element.
     * @return  The index; <code>-1</code> if the item could not be found.
     */
    public static int lookupIndex(Block block, ObjectType key, int step)
    {
        // 0 is the result for a light state that is not active.
        int          index = 0;

        switch (block.getType())
        {
        case LIGHT:
            if (key instanceof LightState)
            {
                LightState state = (LightState) key;

                // An inactive state keeps index 0. A simple light style always maps to 1,
                // regardless of step.
                if (state.isActive())
                {
                    LightType type = ((Signal) block).getStyle();
                    index = type.isOnOff() ? 1 : type.extractField(state, step);
                }
            }
            else
                return -1;

            return index;

        case TURNTABLE:
            // The turntable position is looked up in the element's options.
            if (key instanceof TurntablePosition)
                return ((RouteElement) block).getOptions().indexOfCell(((TurntablePosition) key).getCount());

            return -1;

        case TRANSFER_TABLE:
        case SHIFT_TABLE:
            // The count is used directly as the index.
            if (key instanceof LeveledSoundState)
                return ((LeveledSoundState) key).getCount();

            return -1;

        default:
            // Other block types resolve only through ControlElement output sets, using the first
            // output of the matching set. An empty set gives -1.
            if (block instanceof ControlElement)
            {
                RouteOutputSet  set  = ((ControlElement) block).getStateMapping().findByState(key);

                if (set != null && set.size() > 0)
                    return set.getOutput(0).getIndex();

                return -1;
            }
        }

        return -1;
    }

    /**
     * Get all addresses that belong to the state.
     *
     * @param block The block to use.
     * @param key   The key to search with.
     * @param step  The sequence of the current element.
     * @return  A set of states matching the given state.
     */
    public static ImmutableList<RouteOutput> lookupPositions(Block block, ObjectType key, int step)
    {
        // A ControlElement returns every output of the matching set, whatever its block type.
        // Other blocks give at most one index.
        if (block instanceof ControlElement)
        {
            RouteOutputSet set = ((ControlElement) block).getStateMapping().findByState(key);
            return set == null ? ImmutableList.empty() : set.getOutputs();
        }
        else
        {
            int index = lookupIndex(block, key, step);
            return index < 0 ? ImmutableList.empty() : ImmutableList.ofSingle(RouteOutput.of(index));
        }
    }

    /**
     * Get the state that has a matching address in the given block.
     *
     * @param block     The block to search in.
     * @param address   The numeric address to search with.
     * @param sequence  The sequence in which this address is used.
     * @param direction The direction passed to transfer and shift tables.
     * @return  The state; {@link AccessoryState6#NONE} if none matches.
     */
    public static ObjectType findRoute(Block block, int address, int sequence, boolean direction)
    {
        ObjectType      state  = AccessoryState6.NONE;

        if (block instanceof ControlElement)
        {
            Iterator<RouteOutputSet> iterator = ((ControlElement) block).getStateMapping().getStates().iterator();

            while (iterator.hasNext())
            {
                RouteOutputSet output = iterator.next();

                // The first set whose first output index equals address wins, following getAll
                // order.
                if (output.size() > 0 && output.getOutput(0).getIndex() == address)
                    return output.getSource();
            }

            return state;
        }

        switch (block.getType())
        {
        case LIGHT:
            // Address 0 always means OFF. Other addresses are resolved by the light style together
            // with the sequence.
            state = address == 0 ? LightState.OFF : ((Signal) block).getStyle().encodeShifted(address, sequence);
            break;

        case TURNTABLE:
            // The tail of a turntable block is cast to TurntablePosition to supply its index.
            state = TurntablePosition.of(((RouteElement) block).getOptions().cellOfPair(address), ((TurntablePosition) block.getTail()).isClockwise());
            break;

        case TRANSFER_TABLE:
            state = TransferTable.of(address, direction);
            break;

        case SHIFT_TABLE:
            state = ShiftTableState.of(address, direction);
            break;
        }

        // Block types without a case and not a ControlElement yield NONE.
        return state;
    }
}
