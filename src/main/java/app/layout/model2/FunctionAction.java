/*
 * Three function actions with localized labels, in which ROUTE counts as both a start and a stop
 * action.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum FunctionAction {
    ROUTE(Messages.translate("function.action.route")),
    START(Messages.translate("function.action.start")),
    STOP(Messages.translate("function.action.stop"));
    private final String label;

    FunctionAction(String label) {
        this.label = label;
    }

    public boolean isRoute() {
        return this == ROUTE;
    }

    /**
     * START and ROUTE start, and STOP and ROUTE stop, so both checks hold only for ROUTE.
     */
    public boolean canStart() {
        return this == START || this == ROUTE;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public boolean canStop() {
        return this == STOP || this == ROUTE;
    }
}
