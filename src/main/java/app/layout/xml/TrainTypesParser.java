/*
 * Reads a train-types element into a StationTrainTypes value. Each train-type child names a train
 * type, resolved through findTrainType, and may hold wait and direction-change children. Their
 * values are kept in fields until the train-type closes, when a TrainDescriptor is added and the
 * fields reset. beginTrainTypes prepares a run, and buildResult may append one typeless descriptor
 * before building the list.
 */
package app.layout.xml;

import app.layout.model2.BlockList;
import app.layout.model2.ChangeDirection;
import app.layout.model2.StationTrainTypes;
import app.layout.model2.TrainDescriptor;
import app.layout.model2.TrainType;
import app.layout.model2.WaitingChance;
import app.collect.immutable.ArrayBuilder;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class TrainTypesParser extends BaseElementParser<StationTrainTypes> {
    private enum TrainTypeState {
        NONE, TRAIN_TYPE, WAIT, DIRECTION
    }

    private TrainType trainType;
    private WaitingChance waitSpec;
    private ChangeDirection directionChange;
    private boolean hasCount;
    private final ArrayBuilder<TrainDescriptor> trainTypes = ArrayBuilder.create();
    private TrainTypeState state = TrainTypeState.NONE;

    public TrainTypesParser(ParseContext context) {
        super(context);
    }

    private void resetFields() {
        trainType = null;
        waitSpec = WaitingChance.NONE;
        directionChange = ChangeDirection.ZERO;
    }

    @Override
    public void startChildElement(String localName, Attributes attributes) throws SAXException {
        switch (state) {
            case NONE: {
                if ("train-type".equals(localName)) {
                    state = TrainTypeState.TRAIN_TYPE;
                    // The name attribute is optional: without it the descriptor carries a null
                    // train type, but a name that findTrainType cannot resolve is an error.
                    String type = XmlUtil.stringAttribute(localName, attributes, "name", null);
                    TrainType trainType = null;
                    if (type != null) {
                        trainType = findTrainType(type);
                    }
                    if (trainType == null && type != null) {
                        throw XmlErrors.invalidValue(localName, type);
                    }
                    this.trainType = trainType;
                    return;
                }
                break;
            }
            case TRAIN_TYPE: {
                if ("wait".equals(localName)) {
                    state = TrainTypeState.WAIT;
                    waitSpec = parseTiming(localName, attributes);
                    return;
                }
                if ("direction-change".equals(localName)) {
                    state = TrainTypeState.DIRECTION;
                    // The chance defaults to 100 and force to false when the attributes are
                    // absent.
                    directionChange = ChangeDirection.of(XmlUtil.intAttribute(localName, attributes, "chance", 100),
                            XmlUtil.optionalBoolean(localName, attributes, "force", false));
                    return;
                }
                break;
            }
            default:
        }
        unexpectedChild(localName);
    }

    @Override
    public void clear() {
        trainTypes.clear();
        hasCount = false;
        resetFields();
    }

    @Override
    public void endElement(String localName, CharSequence content) throws SAXException {
        switch (state) {
            case NONE:
                closeIfMatches(localName);
                break;
            case TRAIN_TYPE:
                trainTypes.add(TrainDescriptor.of(trainType, waitSpec, directionChange));
                state = TrainTypeState.NONE;
                resetFields();
                break;
            // Closing wait or direction-change returns to the enclosing train-type, so more of
            // these children can follow.
            case WAIT, DIRECTION:
                state = TrainTypeState.TRAIN_TYPE;
                break;
            default:
        }
    }

    @Override
    public String tagName() {
        return "train-types";
    }

    @Override
    public void begin(Attributes attributes) throws SAXException {
        beginTrainTypes(attributes, BlockList.EMPTY);
    }

    @Override
    public StationTrainTypes result() {
        return buildResult();
    }

    public StationTrainTypes buildResult() {
        // A typeless descriptor is appended only when hasCount is set, at least one entry exists,
        // none already lacks a type, and there are fewer entries than the history size. For
        // example, two typed entries with a history of size 3 give three entries, the last with a
        // null type.
        if (hasCount) {
            final int size = trainTypes.size();
            if (size > 0) {
                if (!trainTypes.anyMatch(TrainDescriptor::hasNoType)) {
                    if (size < getContext().getHistory().size()) {
                        trainTypes.add(TrainDescriptor.of(null, WaitingChance.NONE, ChangeDirection.ZERO));
                    }
                }
            }
        }
        return StationTrainTypes.of(trainTypes.build());
    }

    /**
     * Shared by begin, which passes BlockList.EMPTY, and by any caller that supplies its own block
     * list.
     */
    public void beginTrainTypes(Attributes attributes, BlockList blockList) throws SAXException {
        clear();
        int count = XmlUtil.intAttribute(tagName(), attributes, "count", 0);
        // hasCount is taken from the block list's flag only when the count attribute is absent or
        // 0; with a nonzero count it stays false after clear.
        if (count == 0) {
            hasCount = blockList.isFlagged();
        }
        trainTypes.reset(count);
        state = TrainTypeState.NONE;
    }
}
