/*
 * Holds the mutable control state of one train: a current brake state with a default it returns
 * to, one-shot stop and move requests, and at most one pending cancellable task. Every accessor of
 * mutable state is synchronized. Replacing a task resolves the old one only after the lock is
 * released.
 */
package app.signal;

import app.layout.model2.CancelCallback;
import app.layout.model2.RollingStock;

public final class TrainState
{
	private BrakeState brakeState;	// target state
	private BrakeState defaultState;
	private CancelCallback task;
	private final RollingStock train;
	private boolean stopRequested;
	private boolean movePending;

	public TrainState(RollingStock train)
	{
		this.train = train;
		this.brakeState = this.defaultState = BrakeState.NONE;
	}

	/**
	 * Appends a short description of the train, for logging.
	 */
	public void appendDescription(StringBuilder messages)
	{
		messages.append("Train=");
		messages.append(train.getName());
	}

	// ------------------------------------------------------
	// State
	// ------------------------------------------------------

	public synchronized boolean tryTransition(BrakeState targetState)
	{
		// From a terminal state only an entry state is accepted; from any other state the target
		// must follow the current one. A refused transition leaves the state unchanged.
		BrakeState sourceState = brakeState;
		if(sourceState.isTerminal())
		{
			if(!targetState.isEntry())
				return false;
		}
		else if(!targetState.follows(sourceState))
			return false;

		brakeState = targetState;
		return true;
	}

	/**
	 * Clears both requests, sets both states to NONE and resolves any pending task.
	 */
	public synchronized void reset()
	{
		stopRequested = movePending = false;
		resetState();
		clearTask();
	}

	public synchronized void resetState()
	{
		brakeState = defaultState = BrakeState.NONE;
	}

	// ------------------------------------------------------
	// Request state modifications
	// ------------------------------------------------------

	public void clearTask()
	{
		replaceTask(null);
	}

	public synchronized BrakeState getDefaultState()
	{
		return defaultState;
	}

	public RollingStock getTrain()
	{
		return train;
	}

	// ------------------------------------------------------
	// Requests
	// ------------------------------------------------------

	public synchronized boolean consumeStopRequest()
	{
		boolean old = stopRequested;
		stopRequested = false;
		return old;
	}

	public synchronized boolean isStopRequested()
	{
		return stopRequested;
	}

	public synchronized boolean consumeMovePending()
	{
		boolean old = movePending;
		movePending = false;
		return old;
	}

	public synchronized void requestStop()
	{
		stopRequested = true;
	}

	public synchronized void requestMove()
	{
		movePending = true;
	}

	/**
	 * Also moves the current state to the new default at once.
	 */
	public synchronized void setDefaultState(BrakeState stoppedState)
	{
		defaultState = stoppedState;
		brakeState = defaultState;
	}

	public void replaceTask(CancelCallback newTask)
	{
		CancelCallback old = null;
		synchronized(this)
		{
			old = task;
			task = newTask;
		}
		// The old task is resolved with true outside the lock, so its callback cannot deadlock
		// against this object.
		if(old != null)
			old.resolve(true);
	}

	@Override	// Object
	public String toString()
	{
		StringBuilder messages = new StringBuilder();
		appendDescription(messages);
		return messages.toString();
	}

}
