/*
 * IOException subtype for checksum failures, with a default message.
 */
package app.io;

import java.io.IOException;

/**
 * Signals a checksum error.
 */
public class ChecksumException extends IOException {

	public ChecksumException() {
		this("Checksum error");
	}

	public ChecksumException(String message) {
		super(message);
	}
}
