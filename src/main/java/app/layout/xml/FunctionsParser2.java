/*
 * Parses a "functions" element into a FunctionSet of timed function actions. Each "function" child
 * is resolved against the locomotive function catalog and appended as a TimedFunctionAction when
 * its start tag is read. begin sizes and resets the builder, and buildFunctions or result turns
 * the collected entries into the immutable set. Unknown function ids abort parsing, and nested
 * children are rejected.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.layout.model2.FunctionAction;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.Platform2;
import app.signal.FunctionSet;
import app.signal.TimedFunctionAction;
import app.xml.XmlErrors;
import app.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class FunctionsParser2 extends BaseElementParser<FunctionSet> {

    private final FunctionCatalog functionRegistry;
    private final ArrayBuilder<TimedFunctionAction> functions;
    private FunctionsState state;

    public FunctionsParser2(ParseContext context) {

        super(context);

        // Lookups use the locomotive catalog, so ids from other catalogs are not found.
        this.functionRegistry = FunctionCatalog.getLocomotiveCatalog();
        this.functions = ArrayBuilder.create();
        this.state = FunctionsState.NONE;
    }

    @Override
    public void startChildElement(String tag, Attributes atts) throws SAXException {

        switch (state) {
            case NONE:
                if ("function".equals(tag)) {

                    state = FunctionsState.FUNCTION;
                    // The id is normalized before lookup, and the normalized form is what appears
                    // in the error when no match is found.
                    String id = FunctionCatalog.normalizeName(XmlUtil.requiredStringAttribute(tag, atts, "id"));
                    Platform2 f = functionRegistry.find(id);
                    if (f == null) {
                        throw XmlErrors.invalidAttributeValue(tag, "id", id);
                    }

                    // The duration defaults to 0 and the action to ROUTE when the attributes are
                    // missing.
                    int duration = XmlUtil.intAttribute(tag, atts, "duration", 0);
                    FunctionAction kind = XmlUtil.enumAttributeOrDefault(tag, atts, "action", FunctionAction.ROUTE);

                    functions.add(TimedFunctionAction.create(f, kind, duration));

                } else
                    unexpectedChild(tag);
                break;

            case FUNCTION:
                unexpectedChild(tag);
                break;
        }
    }

    @Override
    public void clear() {
        // Clears only the collected entries; begin is what resets the state.
        functions.clear();
    }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        switch (state) {
            case NONE:
                closeIfMatches(tag);
                break;

            default:
                state = FunctionsState.NONE;
                break;
        }
    }

    @Override
    public String tagName() {
        return "functions";
    }

    @Override
    public void begin(Attributes atts) throws SAXException {
        String tag = tagName();

        // The count attribute is a capacity hint for the builder, defaulting to 0.
        int capacity = XmlUtil.intAttribute(tag, atts, "count", 0);
        functions.reset(capacity);
        state = FunctionsState.NONE;
    }

    public FunctionSet buildFunctions() {

        return FunctionSet.of(functions.build());
    }

    @Override
    public FunctionSet result() {

        return buildFunctions();
    }

    private enum FunctionsState {
        NONE, FUNCTION
    }
}
