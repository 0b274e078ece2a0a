package app.station;

/**
 * A value with an id, a {@link ControlState} and a {@link ControlScope}.
 * 
 * @param <T>
 */

public final class
ControlRequest<T> {
	
	/**
	 * The id must not be null: hashCode and equals dereference it.
	 */
	private final Integer id;
	
	private final T value;
	
	/**
	 * state and mode may change under the lock. equals reads them, but hashCode does not, so hash
	 * membership stays stable.
	 */
	private ControlState state;

	private ControlScope mode;

	private ControlRequest(Integer id, T value, ControlState state, ControlScope mode) {
		this.id = id;
		this.value = value;
		this.state = state;
		this.mode = mode;
	}
	
	/**
	 * Helper method to allow type inference.
	 * 
	 * @param <T>
	 *            the type of the new request
	 * @param id
	 *            the id of the new request
	 * @param value
	 *            the value of the new request
	 * @return a new request out of the given properties.
	 */
	public final static <T> ControlRequest<T> create(int id, T value, ControlState state, ControlScope mode) {
		// Boxes the int id, so it is never null.
		return new ControlRequest<T>(id, value, state, mode);
	}
	
	/**
	 * Unlike create, the id may be passed as null, which breaks equals and hashCode.
	 */
	public final static <T> ControlRequest<T> wrap(Integer id, T value, ControlState state, ControlScope mode) {
		return new ControlRequest<T>(id, value, state, mode);
	}

	public synchronized ControlState getState() {
		return state;
	}

	public synchronized ControlScope getMode() {
		return mode;
	}

	public Integer getId() {
		return id;
	}
	
	@Override 
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null || this.getClass() != obj.getClass())
			return false;
		@SuppressWarnings("unchecked")
		ControlRequest<T> req = (ControlRequest<T>)obj;
		// value must not be null, since its equals is called.
		return this.getId().equals(req.getId())
			&& this.getValue().equals(req.getValue())
			&& this.getState().equals(req.getState())
			&& this.getMode().equals(req.getMode());
	}

	public T getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
	
	@Override
	public String toString() {
		return this.id + " : " + this.value;
	}

	public synchronized void setState(ControlState state) {
		this.state = state;
	}

	public synchronized void setMode(ControlScope mode) {
		this.mode = mode;
	}

}
