/*
 * Root parse context for a workspace. It registers one SwitchboardParser2 for the workspace model,
 * accepts every command station, reports itself active with mode NONE and no filter, and takes its
 * display from the workspace tool.
 */
package app.layout.xml;

import app.layout.model2.LayoutEditor;
import app.layout.model2.Workspace;
import app.station.CommandStation;
import app.xml.XmlDocumentHandler;

/**
 * The top level parse context.
 *
 */
public final class TopLevelContext extends XmlDocumentHandler implements ParseContext {
  private final Workspace model;

  public TopLevelContext(Workspace model) {
    this.model = model;
    // Runs after model is assigned because the registered parser is built from model.getModel().
    init();
  }

  private void init() {
    registerHandler(new SwitchboardParser2(this, model.getModel()));
  }

  /**
   * Context interface.
   *
   * @param rollingStock ignored
   * @return true.
   */
  @Override
  public boolean accepts(CommandStation rollingStock) {
    return true;
  }

  /**
   * @return true
   */
  @Override
  public boolean isActive() {
    return true;
  }

  /**
   * @return {@code LoadMode.NONE}
   */
  @Override
  public LoadMode getMode() {
    return LoadMode.NONE;
  }

  @Override
  public NestedTagParser<Object> getFilter() {
    return null;
  }

  @Override
  public LayoutEditor getDisplay() {
    return model.getTool();
  }
}
