/*
 * Route kinds whose labels are looked up when the enum loads, from "train.route.type." plus the
 * lower-cased constant name; SHUNT, for example, uses train.route.type.shunt.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum RouteType {
    DEFAULT,
    SHUNT,
    MIXED;

    private final String label;

    RouteType() {
        label = Messages.translate("train.route.type." + name().toLowerCase());
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }

    public boolean isMixed() {
        return this == MIXED;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isShunt() {
        return this == SHUNT;
    }
}
