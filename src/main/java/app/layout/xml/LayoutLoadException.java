/*
 * SAX exception for a failed layout load, carrying either a given message or a localized license
 * error message built around the received value.
 */
package app.layout.xml;

import app.collect.immutable.Messages;

import org.xml.sax.SAXException;

public class LayoutLoadException extends SAXException {
    public LayoutLoadException(Object receivedLicense) {
        this(Messages.translateFormat("main.error.load.file.license", receivedLicense));
    }

    public LayoutLoadException(String message) {
        super(message);
    }
}
