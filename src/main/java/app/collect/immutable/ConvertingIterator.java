package app.collect.immutable;

import java.util.Iterator;

/**
 * Iterator that converts a master iterator through the
 * {@link #convert(Object)} method.
 * <br> It has the default {@link #remove()} operation removing
 * the corresponding master element.
 *
 * @param <T> converted element
 * @param <C> master element
 */
public abstract class ConvertingIterator<T, C> implements Iterator<T> {
	
	private final Iterator<C> iterator;

	public ConvertingIterator(Iterable<C> iterable) {
		// The master iterator is taken once here, so an instance gives a single pass.
		this.iterator = iterable.iterator();
	}
	
	protected abstract T convert(C master);

	@Override
	public final boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public final T next() {
		return convert(iterator.next());
	}

	/**
	 * Removal depends on the master iterator and fails in the same way when it does not support
	 * remove.
	 */
	@Override
	public final void remove() {
		iterator.remove();
	}
	  
}
