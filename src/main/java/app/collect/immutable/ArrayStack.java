package app.collect.immutable;

import java.util.NoSuchElementException;

/**
 * Array-backed stack that does not accept null elements.
 */
public final class ArrayStack<E> implements SimpleStack<E> {

	private static final Object[] EMPTY = new Object[0];
	/**
	 * Slots at or above size are always null, so popped elements are not kept reachable.
	 */
	private Object[] elements;
	private int size;

	private ArrayStack(Object[] elements, int size) {
		this.elements = elements;
		this.size = size;
	}

	public static <T> SimpleStack<T> create() {
		return new ArrayStack<>(EMPTY, 0);
	}

	@SuppressWarnings("unchecked")
	private E elementAt(int index) {
		return (E) elements[index];
	}

	@Override
	public void clear() {
		int len = size;
		if (len == 0) return;
		Object[] a = elements;
		// Keeps the current capacity for reuse.
		for (int i = 0; i < len; i++) {
			a[i] = null;
		}
		size = 0;
	}

	@Override
	public E pop() {
		int len = size;
		// poll is the variant that returns null on an empty stack.
		if (len == 0) throw new NoSuchElementException("Empty stack");
		E result = elementAt(--len);
		elements[len] = null;
		size = len;
		return result;
	}

	@Override
	public void push(E item) {
		// null is rejected, so a null from peek or poll always means the stack is empty.
		if (item == null) throw new IllegalArgumentException("No null allowed");
		int len = size;
		Object[] elements = this.elements;
		boolean full = len == elements.length;
		if (full) {
			// The shared EMPTY array has length 0, so the first push always allocates 10 slots;
			// later growth doubles, 10 then 20 then 40.
			if (len == 0) {
				this.elements = new Object[10];
			} else {
				Object[] next = new Object[len * 2];
				System.arraycopy(elements, 0, next, 0, len);
				this.elements = next;
			}
		}
		this.elements[size++] = item;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public E peek() {
		int len = size;
		return len == 0 ? null : elementAt(len - 1);
	}

	/**
	 * Retrieves and removes the last element, or returns {@code null} if this stack is empty.
	 * <p>
	 * This method is equivalent to {@link #pop()} except it won't throw if the stack is empty.
	 *
	 * @return the top of this stack, or {@code null} if this stack is empty
	 */
	@Override
	public E poll() {
		int len = size;
		if (len == 0) return null;
		E result = elementAt(--len);
		elements[len] = null;
		size = len;
		return result;
	}

	@Override
	public String toString() {
		int len = size;
		if (len == 0) return "[]";
		StringBuilder sb = new StringBuilder(len * 8 + 8);
		sb.append('[');
		for (int i = 0; i < len; i++) {
			Object element = elementAt(i);
			if (i > 0) sb.append(", ");
			// Printing a stack that contains itself would otherwise recurse without end.
			if (element == this) {
				element = "(this stack)";
			}
			sb.append(element);
		}
		return sb.append(']').toString();
	}
}
