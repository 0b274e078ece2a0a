package app.collect.immutable;

/**
 * Last-in, first-out stack. In ArrayStack, peek and poll return null when empty, and pop throws.
 */
public interface SimpleStack<E> {
	void clear();

	E pop();

	void push(E item);

	boolean isEmpty();

	E peek();

	/**
	 * Retrieves and removes the last element, or returns {@code null} if this stack is empty.
	 * <p>
	 * This method is equivalent to {@link #pop()} except it won't throw if the stack is empty.
	 *
	 * @return the top of this stack, or {@code null} if this stack is empty
	 */
	E poll();
}
