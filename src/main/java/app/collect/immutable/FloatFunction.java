/*
 * Contract for a single method that maps one float value to another.
 */
package app.collect.immutable;

public interface FloatFunction {

	public float transform(float source);

}
