package app.layout.model2;

/**
 * The tools service of a layout editor.
 */
public interface ToolBox {
}
