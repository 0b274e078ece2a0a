/*
 * Collects accessories under an interfaces element, one InterfaceXmlHandler parsing each entry.
 */
package app.layout.xml;

import app.station.Accessory;

public final class InterfacesParser extends ElementCollection<Accessory> {

    public InterfacesParser(ParseContext context) {
        super(context, "interfaces", new InterfaceXmlHandler(context));
    }

}
