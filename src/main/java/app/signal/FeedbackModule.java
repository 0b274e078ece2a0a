/*
 * Tracks one bit per feedback slot and keeps, for each slot, a chain of the signals attached at
 * that address. A signal's slot is its chain address minus this module's offset, and addresses
 * outside the slot range are ignored. Bits change under the object lock, while listener events and
 * signal updates run after the lock is released. Only blocked signals take on a slot's bit as
 * their aspect. The reverse also happens: a non-silent attach copies a blocked signal's aspect
 * into the bit.
 */
package app.signal;

import app.collect.immutable.ByteCodec;
import app.layout.model2.AddressChain;
import app.layout.model2.ChainNode;
import app.layout.model2.ChainNode2;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.layout.model2.VehicleState;

public final class FeedbackModule extends FeedbackUnitBase
{
	private final int type;
	private final int offset;
	/**
	 * Each element is the head of a linked chain of signals for that slot, and is null when no
	 * signal is attached there.
	 */
	private final ChainNode2[] slots;
	/**
	 * Bit n holds the state of slot n; because it is an int, slot indices are only meaningful
	 * below 32.
	 */
	private int bits;

	protected FeedbackModule(SignalListener callback, int type, int offset, int length)
	{
		super(callback);
		this.type = type;
		this.offset = offset;
		this.slots = new ChainNode2[length];
	}

	/**
	 * Prepends the signal to the slot's chain and returns false, without changing anything, if the
	 * signal is already in it.
	 */
	private synchronized boolean addEntry(Signal3 signal, int index)
	{
		ChainNode2 entry = slots[index];
		boolean added;
		if(entry != null && entry.containsItem(signal)) // already present
			added = false;
		else
		{
			added = true;
			slots[index] = new ChainNode2(signal, entry);
		}

		return added;
	}

	// removes the signal's entry from the chain at the given index
	private synchronized boolean removeEntry(Signal3 signal, int index)
	{
		ChainNode2 list = slots[index];
		if(list == null)
			return false;

		ChainNode newList = list.removeItem(signal);

		if(newList != list)
		{
			slots[index] = (ChainNode2) newList;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only blocked signals follow the feedback state. A zero state of an occupancy feedback also
	 * resets the lamp (the occupant has left).
	 */
	private static void applyState(Signal3 signal, TimedValue usageState)
	{
		if(signal.isBlocked())
		{
			signal.requestAspect(usageState, true);
			if(!usageState.isNonZero() && signal.getStatus().isOccupancy())
				signal.setLamp(VehicleState.getInstance());
		}
	}

	/**
	 * Reports whether the bit actually changed, so callers fire events only on real transitions.
	 */
	private synchronized boolean setBit(int index, boolean active)
	{
		int oldBits = bits;
		int mask = 1 << index;
		if(active)
			bits |= mask;
		else
			bits &= ~mask;

		return oldBits != bits;
	}

	@Override
	public final int getModuleType()
	{
		return type;
	}

	@Override
	public final int getSlotCount()
	{
		return slots.length;
	}

	@Override
	public int getOffset()
	{
		return offset;
	}

	@Override
	public synchronized ChainNode2 getEntry(int index)
	{
		return slots[index];
	}

	// ======================================================
	// Post-constructor initialization
	// ======================================================

	public void attach(Signal3 signal, boolean silent)
	{
		AddressChain chain = signal.getAddressChain();
		if(chain == null) // ignore
			return;

		// Example: a chain address of 105 with an offset of 100 maps to slot 5.
		int index = chain.getAddress() - getOffset();

		if(index < 0 || index >= getSlotCount())
			return;

		boolean blocked = signal.isBlocked();
		boolean changed = false;
		synchronized(this)
		{
			if(addEntry(signal, index))
			{
				changed = true;
				// A non-silent attach of a blocked signal makes the slot bit follow the signal's
				// current aspect.
				if(!silent && blocked)
				{
					boolean high = signal.getAspect().isHigh();
					setBit(index, high);
				}
			}
		}

		// Events and the aspect request happen outside the lock, and only when the signal was
		// newly added.
		if(changed)
		{
			// a silent attach takes the signal's aspect from the stored bit
			if(silent && blocked)
				signal.requestAspect(TimedValue.ofBoolean(isBitSet(index)), false);
			fireAdded(index);
		}
	}

	protected void updateBit(Signal3 signal)
	{
		AddressChain chain = signal.getAddressChain();
		if(chain == null)
			return;

		boolean high = signal.getAspect().isHigh();
		boolean changed = false;
		int index;
		synchronized(this)
		{
			// Slot bit follows the signal's aspect; an address outside the slot range changes
			// nothing and fires nothing.
			index = chain.getAddress() - offset;
			if(index >= 0 && index < getSlotCount()
				&& setBit(index, high))
				changed = true;
		}

		if(changed)
			fireRemoved(index);
	}

	// ======================================================
	// Miscellaneous
	// ======================================================

	public final synchronized int getBits()
	{
		return bits;
	}

	public synchronized boolean isBitSet(int index)
	{
		int mask = 1 << index;
		return (bits & mask) != 0;
	}

	// ------------------------------------------------------
	// Deletion
	// ------------------------------------------------------

	public void detachChain(AddressChain branch, Signal3 signal,
		boolean silent)
	{
		// Walks every address in the chain, because one signal may sit in several slots of this
		// module.
		for( ; branch != null; branch = branch.getNext())
		{
			int address = branch.getAddress();
			int index = address - getOffset();

			if(index >= 0 && index < getSlotCount() && removeEntry(signal, index))
			{
				// A non-silent detach clears the slot bit as well as removing the signal.
				if(!silent)
					setBit(index, false);

				fireAdded(index);
			}
		}
	}

	public boolean setFlag(int index, boolean value)
	{
		boolean changed = false;
		ChainNode list = null;
		synchronized(this)
		{
			// The slot's chain head is read under the same lock as the bit change, then walked
			// after the lock is released.
			if(setBit(index, value))
			{
				changed = true;
				list = getEntry(index);
			}
		}

		if(changed)
		{
			if(list != null)
			{
				// One timestamped value is shared by every signal in the slot.
				TimedValue usageState = TimedValue.ofBooleanNow(value);
				do
				{
					Signal3 signal = (Signal3) list.getItem();
					applyState(signal, usageState);
				}
				while((list = (ChainNode2) list.getNext()) != null);
			}
			fireRemoved(index);
		}

		return changed;
	}

	@Override
	public String toString()
	{
		// Formats only the low 16 bits of the state.
		return "Feedback module " + type + ByteCodec.binaryString(getBits(), 16, ", value=");
	}

	public boolean setMaskedBits(int newBits, int mask)
	{
		boolean changed = false;
		synchronized(this)
		{
			int oldBits = bits;
			// Example: bits 1010, mask 0011 and newBits 0001 give (1010 & 1100) | 0001 = 1001, so
			// only masked positions change.
			bits = (oldBits & ~mask) | (newBits & mask);
			if(oldBits != bits)
				changed = true;
		}

		if(changed)
		{
			long now = System.currentTimeMillis();
			// Listeners get one event with index -1, before any signal is updated.
			fireRemoved(-1);

			int size = getSlotCount();
			TimedValue highState = null;
			TimedValue lowState = null;
			// Only masked bits below the slot count reach signals. The high and low values are
			// created lazily and share one timestamp, so every signal updated in this call sees
			// the same time.
			for(int index = 0; index < size; index++)
			{
				int bit = 1 << index;
				if((mask & bit) != 0) // bit position
				{
					boolean high = (newBits & bit) != 0;
					ChainNode list = getEntry(index);
					if(list != null)
					{
						TimedValue usageState;
						if(high)
						{
							if(highState == null)
								highState = TimedValue.ofBooleanAt(high, now);
							usageState = highState;
						}
						else
						{
							if(lowState == null)
								lowState = TimedValue.ofBooleanAt(high, now);
							usageState = lowState;
						}

						do
						{
							Signal3 signal = (Signal3) list.getItem();
							applyState(signal, usageState);
						}
						while((list = (ChainNode2) list.getNext()) != null);
					}
				}
			}
		}

		return changed;
	}
}
