package app.station;

import app.collect.immutable.ParseUtil;

/**
 * thread-safe queue for DCC accessories which should be
 * sent more than once.
 */

public final class RefreshQueue<M extends Packet2> {
	
	/**
	 * size counts the used slots of entries; slots from index size on are null or unused.
	 */
	private int					size, interval, repeatLimit;

	/**
	 * Index 0 is the head that poll checks; polled entries move to the back, so entries are sent
	 * in turn.
	 */
	private RefreshEntry[]		entries;
	
	//the default minimum delay for sending packets to same address
	private final static int	DEFAULT_INTERVAL	= ParseUtil.parseInt(System.getProperty("accessory.refresh.interval"), 25);
	
	//the default repeat number for packets with same address.
	private final static int	DEFAULT_REPEAT		= ParseUtil.parseInt(System.getProperty("accessory.refresh.repeat"), 2);

	//creates a refresh queue
	private RefreshQueue(int interval, int repeatLimit) {
		this.interval = interval;
		this.repeatLimit = repeatLimit;
		this.entries = new RefreshEntry[4];
		this.size = 0;
	}

	//inserts the given entry:
	//if a refresh entry with same address exists, it will be replaced,
	//otherwise the entry will be enqueued.
	private synchronized void insert(RefreshEntry entry) {
		// Replacement is by address only. The new entry starts with a zero refresh count and a
		// fresh timestamp, so it is sent repeatLimit times again.
		final int address = entry.getAddress();
		int size = this.size;
		for (int i = 0; i < size; i++) {
			RefreshEntry refreshEntry = this.entries[i];
			if (refreshEntry.getAddress() == address) {
				//shift entries after found position one to left
				for(i++; i < size; i++) {
					this.entries[i - 1] = this.entries[i];
				}
				//add new entry to end position
				this.entries[--size] = entry;
				return;
			}
		}
		//grow the array if it is full
		if(size == entries.length) {
			// Doubles the capacity, e.g. 4 to 8; the array starts at 4, so doubling never stays at
			// zero.
			RefreshEntry[] newEntries = new RefreshEntry[size << 1];
			for (int i = 0; i < size; i++) {
				newEntries[i] = this.entries[i];
			}
			this.entries = newEntries;
		}
		//add entry to list 
		this.entries[this.size++] = entry;
	}
	
	/**
	 * creates a refresh queue with default settings
	 * for minimum interval between entries, and maximum repeat number.
	 * @return the created refresh queue
	 */
	public static <T extends Packet2> RefreshQueue<T> create() {
		// Both defaults are read once when the class loads; later changes to the system properties
		// do not affect new queues.
		return new RefreshQueue<T>(DEFAULT_INTERVAL, DEFAULT_REPEAT);
	}
	
	@SuppressWarnings("unchecked")
	private M unwrap(RefreshEntry entry) {
		// The cast holds because offer only inserts entries built from M.
		return (M) entry.getAccessory();
	}
	
	/**
	 * adds a DCC accessory to the refresh queue.
	 * If an accessory with same address exists in queue,
	 * it will be replaced by the given accessory.
	 * 
	 * @param accessory the accessory to queue
	 */
	public void offer(M accessory) {
		//if accessory is not refreshable,
		//no need to add to queue
		if (accessory.getHeader().isValid()) {
			//wrap accessory in refresh entry and insert		
			this.insert(new RefreshEntry(accessory));
		}
	}

	/**
	 * polls the next DCC accessory which is ready to be refreshed.
	 * If the head is not ready, no element will be returned.
	 * 
	 * @return the next ready DCC accessory, <br>
	 * 			or null if head is not ready.
	 */
	public synchronized M poll() {
		//if no entries left to repeat
		int size = this.size;
		
		if (size == 0) {
			//simply return null
			return null;
		}
		//peek the head entry:
		RefreshEntry entry = this.entries[0];
		
		//check if entry would be ready to send:
		if (!entry.tryRefresh(this.interval)) {
			// Only the head is checked: while it is not ready, poll returns null even if later
			// entries are ready.
			return null;
		}
		//shift all entries left, so 
		//head will be at the last position
		for(int i = 1; i < size; i++) {
			// Rotates the head to the back; its slot at size - 1 is then reused or cleared below.
			this.entries[i - 1] = this.entries[i];
		}
		//check if maximum repeat number reached:
		if (entry.getRefreshCount() < this.repeatLimit) {
			//if not: add entry to end of the list
			this.entries[size - 1] = entry;
		} else {
			//yes: remove the entry
			this.entries[--size] = null;
			// The field only changes when an entry has been sent repeatLimit times. With a limit
			// of 2, an entry is returned twice and then removed.
			this.size = size;
		}
		// The entry is returned even on its last repeat.
		return this.unwrap(entry);
	}

	static final class RefreshEntry {

		private final Packet2 	accessory;
		private final int		address;
		private int 			refreshCount;
		private long			lastRefresh;
		
		public RefreshEntry(Packet2 accessory) {
			this.accessory = accessory;
			// The address is read once here; insert and hashCode use this copy.
			this.address = accessory.getAddress();
			// Starting from creation time means the first send waits one full interval after
			// offer.
			this.lastRefresh = System.currentTimeMillis();
		}
	
		/**
		 * tries to refresh this accessory.
		 * If interval since last refresh not yet reached,
		 * this entry cannot be refreshed now.
		 * Otherwise, the refresh counter will be incremented,
		 * and the timestamp of last refresh updated to now.
		 * 
		 * @param interval the minimum time distance between refreshes
		 * @return true if refresh possible, false otherwise
		 */
		public boolean tryRefresh(int interval) {
			long now = System.currentTimeMillis();
			// Times are in milliseconds: with lastRefresh 1000 and interval 25, the entry is ready
			// from 1025 on.
			if (now < this.lastRefresh + interval) {
				return false;
			}
			//update refresh info and return true:
			this.lastRefresh = now;
			this.refreshCount++;
			return true;
		}
	
		public int getAddress() {
			return this.address;
		}
	
		public int getRefreshCount() {
			return this.refreshCount;
		}

		public Packet2 getAccessory() {
			return this.accessory;
		}

		@Override
		public boolean equals(Object obj) {
			//check for same object:
			if(this == obj) {
				return true;
			}
			//check for same type:
			if(obj == null || this.getClass() != obj.getClass()) {
				return false;
			}
			RefreshEntry entry = (RefreshEntry)obj;
			//now, test actual content:
			return this.accessory.equals(entry.accessory);
		}

		@Override
		public int hashCode() {
			// This matches equals only while equal accessories have equal addresses.
			return this.address;
		}
	
		@Override
		public String toString() {
			return "DCC accessory (" + this.address + ") : " + this.accessory;
		}
		
	}

}
