/*
 * Uses RouteListParser's list parsing, resolving route names through findCarRoute and packaging
 * the selected index and route list as a StopSelection.
 */
package app.layout.xml;

import app.layout.model2.Locomotive2;
import app.layout.model2.StopSelection;

public final class RouteResultParser extends RouteListParser<Locomotive2, StopSelection> {

    public RouteResultParser(ParseContext context) {
        super(context);
    }

    @Override
    protected Locomotive2 lookupRoute(String name) {
        return findCarRoute(name);
    }

    public StopSelection buildResult() {

        return StopSelection.of(getSelectedIndex(), getRouteList());
    }

    @Override
    public StopSelection result() {
        return buildResult();
    }
}
