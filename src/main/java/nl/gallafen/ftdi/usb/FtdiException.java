/*
 * Turns a D2XX status code into an exception whose message comes from the matching FtdiStatus,
 * which it also keeps.
 */
package nl.gallafen.ftdi.usb;

import app.io.StreamException;

public final class FtdiException extends StreamException {

    private final FtdiStatus status;

    public FtdiException(final int code) {
        this(FtdiStatus.fromCode(code));
    }

    public FtdiException(final FtdiStatus message) {
        super(message.getMessage());
        this.status=message;
    }

}
