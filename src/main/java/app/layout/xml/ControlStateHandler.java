/*
 * Reads a control-state element as a state machine over its nested tags, holding the current
 * nesting level in a ControlState value. Opening tags move one level deeper and either look up a
 * named model object or hand the element to one of three reused child parsers. Closing tags and
 * finished children move back out one level. Block and lane results are stored on their model
 * objects when the child finishes. The train parser is shared by trains and locomotives, so its
 * route is set before it is entered.
 */
package app.layout.xml;

import app.layout.model2.LayoutEditor;
import app.layout.model2.Locomotive;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.Train;
import app.layout.model2.TrainSequence;
import app.xml.XmlElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ControlStateHandler extends BaseElementParser<LayoutEditor> {
    /**
     * Shared by train and locomotive entries; startChildElement sets its route to the entry's
     * train before the blocks child is entered.
     */
    private final BlockParser2 trainHandler;
    /**
     * Reused for every block entry; childFinished takes the block and its built sequence from it.
     */
    private final BlockParser4 blockHandler;
    /**
     * Reused for every lane entry; childFinished stores the cars it built as that lane's position.
     */
    private final LaneCarsParser laneHandler;
    /**
     * NONE means directly inside control-state; the other values name the section or entry now
     * open.
     */
    private ControlState state;
    /**
     * Where a closing zombies tag returns to: NONE for a top-level section, TRAINS for one nested
     * in trains.
     */
    private ControlState zombiesParent;
    private LayoutEditor result;

    public ControlStateHandler(ParseContext context) {
        super(context);
        state = ControlState.NONE;
        trainHandler = new BlockParser2(context);
        blockHandler = new BlockParser4(context);
        laneHandler = new LaneCarsParser(context);
    }

    @Override
    public String tagName() {
        return "control-state";
    }

    @Override
    public void begin(Attributes attrs) throws SAXException {
        super.begin(attrs);
        // The result is the context's display model, not a new object; clear only drops this
        // reference.
        result = context.getDisplay();
        // Reset so a reused handler starts at the top level, whatever state an earlier parse ended
        // in.
        state = ControlState.NONE;
    }

    @Override
    public void childFinished(XmlElementHandler<?> child) throws SAXException {
        // The states matched are the ones set just before an enterChild call; each steps back out
        // one level once that child is done.
        switch (state) {
            case BLOCK -> {
                // The delegate supplies both the block object and the sequence it built from the
                // block's content.
                blockHandler.getBlock().setSequence(blockHandler.buildBlock());
                state = ControlState.BLOCKS;
            }
            case TRAIN_BLOCKS -> state = ControlState.TRAIN;
            case LANE -> {
                laneHandler.getLane().setPosition(laneHandler.buildCars());
                state = ControlState.LANES;
            }
            case LOC_BLOCKS -> state = ControlState.LOC;
            default -> { }
        }
        super.childFinished(child);
    }

    @Override
    public void startChildElement(String name, Attributes attrs) throws SAXException {
        // Set only by cases that just change level; cases that delegate, look up an object or
        // reject the tag set state themselves and return, skipping the zombies step below.
        ControlState nextState;
        Locomotive4 loc;
        switch (state) {
            case NONE -> {
                if ("blocks".equals(name)) {
                    nextState = ControlState.BLOCKS;
                    break;
                }
                if ("trains".equals(name)) {
                    nextState = ControlState.TRAINS;
                    break;
                }
                if ("lanes".equals(name)) {
                    nextState = ControlState.LANES;
                    break;
                }
                if ("zombies".equals(name)) {
                    nextState = ControlState.ZOMBIES;
                    break;
                }
                if ("locomotives".equals(name)) {
                    nextState = ControlState.LOCS;
                    break;
                }
                unexpectedChild(name);
                return;
            }
            case BLOCKS -> {
                if ("block".equals(name)) {
                    state = ControlState.BLOCK;
                    enterChild(blockHandler, attrs);
                    return;
                }
                unexpectedChild(name);
                return;
            }
            case TRAINS -> {
                if ("train".equals(name)) {
                    state = ControlState.TRAIN;
                    // A train entry gets no delegate of its own: its name is resolved in the
                    // layout, and that train becomes the route for the blocks child that follows.
                    RollingStock train = requireNamed(name, attrs, getContext().getLayout());
                    trainHandler.setRoute(train);
                    return;
                }
                if ("zombies".equals(name)) {
                    nextState = ControlState.ZOMBIES;
                    break;
                }
                unexpectedChild(name);
                return;
            }
            case TRAIN -> {
                if ("blocks".equals(name)) {
                    state = ControlState.TRAIN_BLOCKS;
                    enterChild(trainHandler, attrs);
                    return;
                }
                unexpectedChild(name);
                return;
            }
            case LANES -> {
                if ("lane".equals(name)) {
                    state = ControlState.LANE;
                    enterChild(laneHandler, attrs);
                    return;
                }
                unexpectedChild(name);
                return;
            }
            case ZOMBIES -> {
                if ("blocks".equals(name)) {
                    nextState = ControlState.ZOMBIE_BLOCKS;
                    break;
                }
                unexpectedChild(name);
                return;
            }
            case ZOMBIE_BLOCKS -> {
                if ("block".equals(name)) {
                    state = ControlState.ZOMBIE_BLOCK;
                    // A zombie block has no body to parse, so the named entry from the filter set
                    // is marked ZOMBIE at once; its end tag returns to ZOMBIE_BLOCKS.
                    loc = requireNamed(name, attrs, getContext().getFilterSet());
                    loc.setSequence(TrainSequence.ZOMBIE);
                    return;
                }
                unexpectedChild(name);
                return;
            }
            case LOCS -> {
                if ("locomotive".equals(name)) {
                    state = ControlState.LOC;
                    Train rollingStock = requireNamed(name, attrs, getContext().getRegistry());
                    // Locomotives feed the same shared train parser as trains, routed to the train
                    // their registry entry belongs to.
                    trainHandler.setRoute(rollingStock.getTrain());
                    return;
                }
                unexpectedChild(name);
                return;
            }
            case LOC -> {
                if ("blocks".equals(name)) {
                    state = ControlState.LOC_BLOCKS;
                    enterChild(trainHandler, attrs);
                    return;
                }
                unexpectedChild(name);
                return;
            }
            // Reached under BLOCK, TRAIN_BLOCKS, ZOMBIE_BLOCK, LANE and LOC_BLOCKS, where this
            // handler accepts no child tags.
            default -> {
                unexpectedChild(name);
                return;
            }
        }
        // Example: for trains then zombies, state is TRAINS here, so closing zombies returns to
        // TRAINS and closing trains then returns to NONE.
        if (nextState == ControlState.ZOMBIES) {
            zombiesParent = state;
        }
        state = nextState;
    }

    @Override
    public void endElement(String qualifiedName, CharSequence cdata) throws SAXException {
        ControlState nextState;
        // Each closing tag moves one level out, mirroring startChildElement; only at NONE is the
        // tag checked against this handler's own through closeIfMatches.
        switch (state) {
            case NONE -> {
                closeIfMatches(qualifiedName);
                return;
            }
            case BLOCKS, TRAINS, LANES, LOCS -> nextState = ControlState.NONE;
            case TRAIN -> nextState = ControlState.TRAINS;
            case ZOMBIES -> nextState = zombiesParent;
            case ZOMBIE_BLOCKS -> nextState = ControlState.ZOMBIES;
            case LOC -> nextState = ControlState.LOCS;
            case BLOCK -> nextState = ControlState.BLOCKS;
            case TRAIN_BLOCKS -> nextState = ControlState.TRAIN;
            case ZOMBIE_BLOCK -> nextState = ControlState.ZOMBIE_BLOCKS;
            case LANE -> nextState = ControlState.LANES;
            case LOC_BLOCKS -> nextState = ControlState.LOC;
            default -> {
                return;
            }
        }
        state = nextState;
    }

    @Override
    public LayoutEditor result() {
        return result;
    }

    @Override
    public void clear() {
        result = null;
    }

    private enum ControlState {
        NONE,
        BLOCKS, BLOCK,
        TRAINS, TRAIN, TRAIN_BLOCKS,
        ZOMBIES, ZOMBIE_BLOCKS, ZOMBIE_BLOCK,
        LANES, LANE,
        LOCS, LOC, LOC_BLOCKS
    }
}
