/*
 * Supplies the integer code written as a message's opcode byte.
 */
package privolin.turntable;

public interface Valued {

	int getValue();
}
