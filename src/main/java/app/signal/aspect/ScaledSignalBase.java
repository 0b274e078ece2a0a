package app.signal.aspect;

import app.draw.Stroke;

/**
 * Subclasses share one 2.0-wide solid stroke instead of creating their own.
 */
public abstract class ScaledSignalBase extends SignalBaseExtension {
	/** Two scaled drawing stroke. */
	protected static final Stroke twoScale = Stroke.solid(2.0);
}
