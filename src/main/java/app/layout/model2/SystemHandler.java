package app.layout.model2;

/**
 * The work of a system action, run against the layout.
 */
@FunctionalInterface
public interface SystemHandler {

    void execute(LayoutEditor layout);
}
