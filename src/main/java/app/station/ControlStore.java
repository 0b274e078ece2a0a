package app.station;

import app.collect.immutable.ImmutableList;

/**
 * A {@link ControlStore} stores {@link ControlRequest}s.
 * It is able to find and retrieve a request via value or id.
 */

public
interface ControlStore<T> {
		
	/**
	 * registers a request to this store.
	 * @param value
	 * 		the request to register.
	 */
	void register(ControlRequest<T> value);

	ImmutableList<ControlRequest<T>> getAll();

	/**
	 * Lookup by value. ControlRequest.equals compares values with equals.
	 */
	ControlRequest<T> get(T value);

	/**
	 * Lookup by id; ids are boxed Integers.
	 */
	ControlRequest<T> getById(Integer id);

	ControlRequest<T> update(ControlRequest<T> value, T updateValue);

	void clear();

}
