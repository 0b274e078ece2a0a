/*
 * Builds one condition tree from the SAX events of a condition element, turning each recognised
 * child element into an ActionSource. Two stacks work side by side: stateStack records which child
 * element is open, so start and end events know where they are. groupStack holds one list per open
 * logical group, with the group's CompositeCondition at the head and its finished operands after
 * it. begin must run first and seeds an OR root group; each group is folded into its parent when
 * its element ends, and the root is folded into the result when the condition element closes.
 * Block, lane and fuel elements collect nested train or car details in fields, and their own end
 * tag builds the condition from them.
 */
package app.layout.xml;

import app.collect.immutable.DayMask;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.AccessoryState5;
import app.layout.model2.ActionSource;
import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.BoosterElement;
import app.layout.model2.BoosterState;
import app.layout.model2.CarFuelTracker;
import app.layout.model2.CarLaneState;
import app.layout.model2.CarType;
import app.layout.model2.ChangeGroup;
import app.layout.model2.ChangeType;
import app.layout.model2.CompositeCondition;
import app.layout.model2.FeedbackAction;
import app.layout.model2.FeedbackMode2;
import app.layout.model2.GroupState;
import app.layout.model2.LayoutClock;
import app.layout.model2.Locomotive4;
import app.layout.model2.LogicalOperator;
import app.layout.model2.ObjectType;
import app.layout.model2.Percentage;
import app.layout.model2.RailDevice;
import app.layout.model2.RollingStock;
import app.layout.model2.Signal3;
import app.layout.model2.TimeCondition;
import app.layout.model2.Timestamp;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackFactory;
import app.layout.model2.TrackSection;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainBlockController;
import app.layout.model2.TrainType;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ConditionParser extends BaseElementParser<ActionSource> {
    /**
     * One value per kind of open element; currentState reports NONE when the stack is empty, which
     * means no child of the condition element is open.
     */
    private enum ConditionState {
        NONE, OPERATOR, TIME, FEEDBACKS, FEEDBACK, ACCESSORY, BOOSTER, BLOCKS, BLOCK, TRAIN, TRAIN_TYPE,
        LANES, LANE, CAR, FUEL
    }

    /**
     * Each entry is one open group: a list that starts with the group's CompositeCondition and
     * continues with its finished operands. New conditions always go into the last entry.
     */
    private final ListDeque<ListDeque<ActionSource>> groupStack;
    private final ListDeque<ConditionState> stateStack;
    /**
     * Set by train and train-type children and read when a block ends; inside blocks they stay set
     * for every later block until blocks closes.
     */
    private RollingStock train;
    private TrainType trainType;
    /**
     * The block or lane reference opened by the current block or lane element, kept until its end
     * tag builds the condition; null again once that condition is added.
     */
    private ChangeGroup<?> pendingTarget;
    /**
     * True while a blocks or lanes element is open, so train or car details survive from one
     * nested block or lane to the next instead of being cleared at each end tag.
     */
    private boolean keepTarget;
    /**
     * Percentage read from the opening fuel element; car and carType are shared by lane and fuel
     * conditions the same way train and trainType are shared by block ones.
     */
    private Percentage fuel;
    private TrackPiece2 car;
    private CarType carType;
    /**
     * ActionSource.NONE after clear, and the folded root condition once the condition element has
     * closed.
     */
    private ActionSource result;

    @SuppressWarnings("this-escape")
    public ConditionParser(ParseContext context) {
        super(context);
        groupStack = ListDeque.empty();
        stateStack = ListDeque.withCapacity(4);
    }

    private ConditionState currentState() {
        return stateStack.isEmpty() ? ConditionState.NONE : stateStack.lastElement();
    }

    /**
     * The require methods share one pattern: the required name attribute is looked up, and a name
     * that resolves to null raises an invalid attribute value error for that element and
     * attribute. As a result no condition is built around a null target.
     */
    private Block requireAccessory(String localName, Attributes atts) throws SAXException {
        String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
        app.layout.model2.Block accessory = findAccessory(name);
        if (accessory == null) {
            throw XmlErrors.invalidAttributeValue(localName, "name", name);
        }
        return accessory;
    }

    private Locomotive4 requireBlock(String localName, Attributes atts) throws SAXException {
        String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
        Locomotive4 block = findBlock(name);
        if (block == null) {
            throw XmlErrors.invalidAttributeValue(localName, "name", name);
        }
        return block;
    }

    /**
     * Resolves the block and reads the side and state attributes; the returned group is kept in
     * pendingTarget until the block element ends.
     */
    private ChangeGroup<Locomotive4> parseBlockRef(String localName, Attributes atts) throws SAXException {
        final Locomotive4 block = requireBlock(localName, atts);
        return makeTrigger(block, localName, atts);
    }

    private Booster requireBooster(String localName, Attributes atts) throws SAXException {
        String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
        Booster booster = findBooster(name);
        if (booster == null) {
            throw XmlErrors.invalidAttributeValue(localName, "name", name);
        }
        return booster;
    }

    private Signal3 requireFeedback(String localName, Attributes atts) throws SAXException {
        String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
        Signal3 feedback = findFeedback(name);
        if (feedback == null) {
            throw XmlErrors.invalidAttributeValue(localName, "name", name);
        }
        return feedback;
    }

    /**
     * A selected attribute, when present, wins and gives a plain on/off change, so any change or
     * value given with it is ignored. Only without it is change required, and value then defaults
     * to 0.
     */
    private ChangeType parseFeedbackState(String localName, Attributes atts) throws SAXException {
        Boolean state = XmlUtil.optionalBoxedBoolean(localName, atts, "selected", null);
        if (state != null) {
            return ChangeType.of(state.booleanValue());
        }
        FeedbackMode2 mode = XmlUtil.requiredEnumAttribute(FeedbackMode2.class, localName, atts, "change");
        int value = XmlUtil.intAttribute(localName, atts, "value", 0);
        return ChangeType.of(mode, value);
    }

    /**
     * Missing side and state attributes default to BOTH and ENTER, so a reference with only a name
     * gets side BOTH and state ENTER.
     */
    private <G extends TrackSection> ChangeGroup<G> makeTrigger(G target, String localName,
            Attributes atts) {
        final TrackSide side = XmlUtil.enumAttributeOrDefault(localName, atts, "side", TrackSide.BOTH);
        final GroupState state = XmlUtil.enumAttributeOrDefault(localName, atts, "state",
                GroupState.ENTER);
        return new ChangeGroup<>(target, side, state);
    }

    private RailDevice requireLane(String localName, Attributes atts) throws SAXException {
        String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
        RailDevice lane = findLane(name);
        if (lane == null) {
            throw XmlErrors.invalidAttributeValue(localName, "name", name);
        }
        return lane;
    }

    private ChangeGroup<RailDevice> parseLaneRef(String localName, Attributes atts)
            throws SAXException {
        final RailDevice lane = requireLane(localName, atts);
        return makeTrigger(lane, localName, atts);
    }

    private Timestamp parseTime(String localName, Attributes atts) throws SAXException {
        // first try to parse attributes with string value
        DayMask days = DayMask.parse(atts.getValue("days"));

        // A value string takes priority over hours and minutes, while days is used by both forms;
        // a string that Timestamp.parse reports as unset is rejected instead of being stored.
        String value = atts.getValue("value");
        if (value != null) {
            Timestamp time = Timestamp.parse(days, value);
            if (time.isUnset()) {
                throw XmlErrors.invalidAttributeValue(localName, "value", value);
            }

            return time;
        }

        // second try to parse parts as numbers
        int hours = XmlUtil.intAttribute(localName, atts, "hours", -1);
        int minutes = XmlUtil.intAttribute(localName, atts, "minutes", -1);
        return Timestamp.of(days, hours, minutes);
    }

    private Percentage parseFuel(String localName, Attributes atts) throws SAXException {
        // A missing percentage attribute fails here, before any car child of the fuel element is
        // read.
        int fuel = XmlUtil.requiredIntAttribute(localName, atts, "percentage");
        return new Percentage(fuel);
    }

    // folds the finished operator group into its parent group or the final result
    private void flushOperand() {
        var inner = groupStack.removeTail();
        var tmp = inner.removeHead();
        // A group holding exactly one operand is replaced by that operand; otherwise the operator
        // gets all operands. For example, the root group [OR, feedback] yields just the feedback,
        // while a group [AND, a, b] becomes AND(a, b) and is appended to the enclosing group. A
        // group with no operands yields its operator with an empty item list.
        if (tmp instanceof CompositeCondition curr) {
            tmp = inner.size() == 1 ? inner.firstElement() : curr.withItems(ImmutableList.copyOfIndexed(inner));
            // The root group is the last one removed, so an empty stack here means its folded
            // value is the whole condition.
            if (groupStack.isEmpty()) {
                result = tmp;
            } else {
                groupStack.lastElement().add(tmp);
            }
        }
    }

    /**
     * Appends to the innermost open group; the root group pushed by begin guarantees there is one
     * at the top level.
     */
    private void addCondition(ActionSource op) {
        groupStack.lastElement().add(op);
    }

    /**
     * The operator sits at the head so that flushOperand can remove it before counting the
     * operands behind it.
     */
    private void pushOperator(LogicalOperator op) {
        final ListDeque<ActionSource> inner = ListDeque.withCapacity(4);
        inner.add(CompositeCondition.of(op));
        groupStack.add(inner);
    }

    /**
     * Dispatches on the innermost open element. Simple conditions are built and added at once, and
     * their state is still pushed so the matching end tag has something to pop. Groups and
     * references push their state and return without adding anything. In nested states each inner
     * switch returns on a known name and otherwise falls out of the outer switch to
     * unexpectedChild, which is also reached by every state that accepts no children.
     */
    @Override
    public void startChildElement(String localName, Attributes atts) throws SAXException {
        ActionSource item = null;
        switch (currentState()) {
        case NONE, OPERATOR -> {
            switch (localName) {
            case "time":
                stateStack.add(ConditionState.TIME);
                // The time condition is bound to the schedule's layout clock taken from the parse
                // context.
                LayoutClock clock = getContext().getSchedule().getClock();
                Timestamp time = parseTime(localName, atts);
                item = new TimeCondition(clock, time);
                break;
            case "and":
                stateStack.add(ConditionState.OPERATOR);
                pushOperator(LogicalOperator.AND);
                return;
            case "or":
                stateStack.add(ConditionState.OPERATOR);
                pushOperator(LogicalOperator.OR);
                return;
            case "feedback":
                stateStack.add(ConditionState.FEEDBACK);
                Signal3 feedback = requireFeedback(localName, atts);
                ChangeType change = parseFeedbackState(localName, atts);
                item = new FeedbackAction(feedback, change);
                break;
            // All of these element names go through the same accessory lookup; the accessory's
            // node type is passed on so its expected state can be read.
            case "aspect":
            case "relay":
            case "signal":
            case "turnout":
            case "light":
            case "sound":
            case "crossing":
            case "decoupler":
                stateStack.add(ConditionState.ACCESSORY);
                Block accessory = requireAccessory(localName, atts);
                ObjectType feedbackState = parseAccessory(accessory.getNodeType(), localName, atts);
                item = new AccessoryState5(accessory, feedbackState);
                break;
            case "booster":
                stateStack.add(ConditionState.BOOSTER);
                Booster booster = requireBooster(localName, atts);
                BoosterState state = XmlUtil.requiredEnumAttribute(BoosterState.class, localName, atts, "state");
                item = new BoosterElement(booster, state);
                break;
            // A top-level block is a reference of its own: train or train-type children may
            // follow, and the condition is only built at its end tag.
            case "block":
                stateStack.add(ConditionState.BLOCK);
                pendingTarget = parseBlockRef(localName, atts);
                return;
            case "lane":
                stateStack.add(ConditionState.LANE);
                pendingTarget = parseLaneRef(localName, atts);
                return;
            // Opens a group just like and or or, using OR when no operator attribute is given; its
            // children are read as in any other group.
            case "feedbacks":
                stateStack.add(ConditionState.OPERATOR);
                LogicalOperator op = XmlUtil.enumAttributeOrDefault(localName, atts, "operator",
                        LogicalOperator.OR);
                pushOperator(op);
                return;
            // blocks and lanes open no group; they only set keepTarget, so shared train or car
            // details apply to each nested reference.
            case "blocks":
                stateStack.add(ConditionState.BLOCKS);
                keepTarget = true;
                return;
            case "lanes":
                stateStack.add(ConditionState.LANES);
                keepTarget = true;
                return;
            default:
                // Any other name ending in fuel, including fuel itself, starts a fuel condition
                // that its car child and end tag complete.
                if (localName.endsWith("fuel")) {
                    stateStack.add(ConditionState.FUEL);
                    fuel = parseFuel(localName, atts);
                    return;
                }
                unexpectedChild(localName);
                return;
            }

            addCondition(item);
            return;
        }
        // Inside a block only train and train-type are accepted; each looks up its required name
        // and overwrites any earlier value.
        case BLOCK -> {
            switch (localName) {
            case "train":
                stateStack.add(ConditionState.TRAIN);
                String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
                train = findTrain(name);
                return;
            case "train-type":
                stateStack.add(ConditionState.TRAIN_TYPE);
                name = XmlUtil.requiredStringAttribute(localName, atts, "name");
                trainType = findTrainType(name);
                return;
            }
        }
        case LANE -> {
            switch (localName) {
            // A named car sets car; without a name, a car type is required instead. The other
            // field keeps whatever it held before.
            case "car":
                stateStack.add(ConditionState.CAR);
                final String name = atts.getValue("name");
                if (name != null) {
                    car = findCar(name);
                } else {
                    carType = XmlUtil.requiredEnumAttribute(CarType.class, localName, atts, "type");
                }
                return;
            }
        }
        case FUEL -> {
            switch (localName) {
            case "car":
                stateStack.add(ConditionState.CAR);
                final String name = atts.getValue("name");
                if (name != null) {
                    car = findCar(name);
                } else {
                    carType = XmlUtil.requiredEnumAttribute(CarType.class, localName, atts, "type");
                }
                return;
            }
        }
        // Train details are only read when a block ends, so a train or train-type placed before a
        // block applies to it and to later blocks, while blocks placed before them do not get it.
        case BLOCKS -> {
            switch (localName) {
            case "block":
                stateStack.add(ConditionState.BLOCK);
                pendingTarget = parseBlockRef(localName, atts);
                return;
            case "train":
                stateStack.add(ConditionState.TRAIN);
                String name = XmlUtil.requiredStringAttribute(localName, atts, "name");
                train = findTrain(name);
                return;
            case "train-type":
                stateStack.add(ConditionState.TRAIN_TYPE);
                name = XmlUtil.requiredStringAttribute(localName, atts, "name");
                trainType = findTrainType(name);
                return;

            }
        }
        case LANES -> {
            switch (localName) {
            case "lane":
                stateStack.add(ConditionState.LANE);
                pendingTarget = parseLaneRef(localName, atts);
                return;
            case "car":
                stateStack.add(ConditionState.CAR);
                final String name = atts.getValue("name");
                if (name != null) {
                    car = findCar(name);
                } else {
                    carType = XmlUtil.requiredEnumAttribute(CarType.class, localName, atts, "type");
                }
                return;
            }
        }
        default -> {
            // ignore
        }
        }
        unexpectedChild(localName);
    }

    /**
     * Resets every field except stateStack; result goes back to ActionSource.NONE, so getCondition
     * returns NONE until a condition has been folded.
     */
    @Override
    public void clear() {
        pendingTarget = null;
        fuel = null;
        keepTarget = false;
        train = null;
        trainType = null;
        car = null;
        carType = null;
        groupStack.clear();
        result = ActionSource.NONE;
    }

    /**
     * Each end tag first completes the innermost open element and then pops its state. With no
     * child open, the end tag belongs to the condition element itself: the root group is folded
     * into result and closeIfMatches runs with no pop, since nothing was pushed.
     */
    @Override
    public void endElement(String localName, CharSequence text) throws SAXException {
        switch (currentState()) {
        case NONE:
            flushOperand();
            closeIfMatches(localName);
            return;
        case OPERATOR:
            flushOperand();
            break;
        case BLOCK:
            // Builds the block condition from the reference and whatever train and trainType hold
            // now; outside blocks they are cleared so that a later block does not inherit them.
            if (pendingTarget != null) {
                Locomotive4 block = (Locomotive4) pendingTarget.getOwner();
                TrackSide side = pendingTarget.getSide();
                GroupState state = pendingTarget.getState();
                addCondition(new TrainBlockController(train, trainType, block, side, state));
                if (!keepTarget) {
                    train = null;
                    trainType = null;
                }
                pendingTarget = null;
            }
            break;

        case LANE:
            // Same steps as for a block, using the lane owner together with car and carType.
            if (pendingTarget != null) {
                RailDevice lane = (RailDevice) pendingTarget.getOwner();
                TrackSide side = pendingTarget.getSide();
                GroupState state = pendingTarget.getState();
                addCondition(new CarLaneState(car, carType, lane, side, state));
                if (!keepTarget) {
                    car = null;
                    carType = null;
                }
                pendingTarget = null;
            }
            break;
        case FUEL:
            // Fuel conditions always clear car, carType and fuel, because keepTarget is not
            // consulted here.
            if (fuel != null) {
                TrackFactory factory = getContext().getStatus();
                addCondition(new CarFuelTracker(factory, car, carType, fuel));
                car = null;
                carType = null;
                fuel = null;
            }
            break;
        case BLOCKS:
            // Leaving blocks or lanes drops the shared details and keepTarget, so later top-level
            // references start empty.
            train = null;
            trainType = null;
            keepTarget = false;
            break;
        case LANES:
            car = null;
            carType = null;
            keepTarget = false;
            break;
        default:
            // ignore
            break;
        }
        stateStack.removeTail();
    }

    @Override
    public String tagName() {
        return "condition";
    }

    /**
     * clear must come before the root OR group is pushed, because clear empties groupStack.
     * stateStack is reset separately because clear leaves it alone. Thanks to the root group,
     * several top-level conditions are joined by OR.
     */
    @Override
    public void begin(Attributes atts) {
        clear();
        pushOperator(LogicalOperator.OR);
        stateStack.clear();
    }

    /**
     * Holds ActionSource.NONE from begin until the condition element closes.
     */
    public ActionSource getCondition() {
        return result;
    }

    @Override
    public ActionSource result() {
        return getCondition();
    }
}
