/*
 * Immutable holder of a name and three versions (protocol, application and hardware), with getters
 * for all but the protocol and a single-line text form.
 */
package app.decoder.convert;

import app.archive.Version;

/**
 * Software version identification
 */
public final class ModelInfo {
	private final String name;
	private final Version protocol;
	private final Version application;
	private final Version hardware;

	public ModelInfo(String name, Version protocol, Version application, Version hardware) {
		super();
		this.name = name;
		this.protocol = protocol;
		this.application = application;
		this.hardware = hardware;
	}

	public Version getApplication() {
		return application;
	}

	public Version getHardware() {
		return hardware;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + ", protocol=" + protocol + ", application=" + application + ", hardware=" + hardware;
	}
}
