/*
 * Drives the reading of a control document by registering one handler per top-level section and
 * acting as the ParseContext those handlers query. Context answers come from the workspace's tool
 * model and editor capabilities. startDocument resets the model and the current handler, and
 * endDocument pauses the model.
 */
package app.layout.xml;

import app.capability.Capabilities;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Workspace;
import app.station.CommandStation;
import app.xml.XmlDocumentHandler;
import app.xml.XmlElementHandler;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ControlXmlReader extends XmlDocumentHandler implements ParseContext {
    private final LayoutEditor model;
    private final Workspace context;
    private final Capabilities settings;
    /**
     * Handler that unrecognised tags are offered to; volatile so a value set through setCurrent on
     * another thread is seen here.
     */
    private volatile XmlElementHandler<?> current3;

    public ControlXmlReader(Workspace context) {
        this.context = context;
        model = context.getTool();
        settings = context.getEditor().getCapabilities();
        registerHandlers();
    }

    /**
     * Each handler receives this reader as its context; the switchboard parser also gets the
     * workspace model that startDocument clears.
     */
    private void registerHandlers() {
        registerHandler(new SettingsParser(this));
        registerHandler(new ClockParser(this));
        registerHandler(new ControlItemsHandler(this));
        registerHandler(new ControlStateHandler(this));
        registerHandler(new CalibrateParser(this));
        registerHandler(new SwitchboardParser2(this, context.getModel()));
    }

    @Override
    public boolean accepts(CommandStation command) {
        return settings.supportsInterface(command);
    }

    @Override
    public boolean isActive() {
        return settings.hasCars();
    }

    @Override
    public LoadMode getMode() {
        return LoadMode.NONE;
    }

    @Override
    public NestedTagParser<Object> getFilter() {
        return null;
    }

    @Override
    public void endDocument() {
        model.pause();
    }

    @Override
    protected void unknownElement(String qualifiedName, Attributes attrs) throws SAXException {
        // With no current handler unknown tags are skipped; otherwise only a tag equal to its own
        // name is forwarded, and any other tag fails naming the expected one.
        if (current3 != null) {
            String tag = current3.tagName();
            if (tag.equals(qualifiedName)) {
                current3.startChildElement(qualifiedName, attrs);
            } else {
                throw XmlErrors.missingRequiredTag(tag);
            }
        }
    }

    @Override
    public LayoutEditor getDisplay() {
        return model;
    }

    public void setCurrent(XmlElementHandler<?> newHandler) {
        current3 = newHandler;
    }

    @Override
    public void startDocument() {
        // Drops what a previous load left, including the current handler's result, before any
        // element is read.
        model.reset();
        model.refresh();
        context.getModel().clear();
        if (current3 != null) {
            current3.clear();
        }
    }
}
