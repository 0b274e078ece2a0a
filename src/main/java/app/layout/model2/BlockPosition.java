package app.layout.model2;

import app.collect.immutable.Comparisons;

/**
 * A target object on a block with a delay.
 */
public final class BlockPosition {

	private final Block block;
	private final ObjectType object;
	private final int index;
	private final float distance;
	
	public BlockPosition(Block block, ObjectType object) {
		// The index defaults to 0.
		this(block, object, 0);
	}
	
	public BlockPosition(Block block, ObjectType object, int index) {
		this.block = block;
		this.object = object;
		this.index = index;
		
		// distance stays NaN unless the block is Controllable; test it with Float.isNaN, since NaN
		// never equals itself.
		float d = Float.NaN;
		
		if (block instanceof Controllable) {
			d = ((Controllable) block).getRoute().lengthFor(object);
		}
		
		distance = d;
	}
	
	public boolean isReachable() {
		return block.isReachable(object);
	}
	
	/**
	 * @return the block
	 */
	public Block getBlock() {
		return block;
	}
	
	/**
	 * Gets the delay in milliseconds.
	 */
	public int getIndex() { 
		return index;
	}
	
	public float getDistance() {
		return distance;
	}
	
	public AddressOptions getDirection() {
		return block.getDirection();
	}

	public ObjectType getObject() {
		return object;
	}
	
	/**
	 * Whether the block's reservation is marked final (advance), so it is kept when a route is cut.
	 */
	public boolean isHeld() {
		return block.getDirection().isPending();
	}
	
	public boolean isFree() {
		return getDirection().isFree();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || !obj.getClass().equals(BlockPosition.class)) return false;
		
		var p = (BlockPosition) obj;
		// distance is left out, because it is derived from block and object.
		return block.equals(p.block) && object.equals(p.object) && index == p.index;
	}
	
	/**
	 * Releases the block's reservation; true when it was released.
	 */
	public boolean release() {
		return block.release();
	}

	public boolean insert(boolean checkLast) {
		return block.insertNode(object, checkLast);
	}

	public void alignToFirst() {
		var first = block.getFirstNode();
		
		// Removes the first node only when it is active and is not this position's object.
		if (first.isActive() && !object.equals(first)) {
			block.switchToState(first);
		}
	}
	
	public void remove(boolean checkActive) {
		// With checkActive true the node is removed without first checking that the block contains
		// it.
		if (checkActive || block.contains(object)) {
			block.switchToState(object);
		}
	}
	
	public void advance() {
		// Re-reads the block's direction on each pass; stops once it is unset or pending, or when
		// the pending copy is set.
		for (var dir = block.getDirection(); dir.isSet() && !dir.isPending(); dir = getDirection()) {
			var next = dir.withPending(true);
			
			if (block.requestDirectionChange(next, dir)) {
				break;
			}
		}
	}
	
	public BlockPosition withObject(ObjectType com) {
		// Returns this when the object is unchanged, avoiding a new instance and a second distance
		// lookup.
		return Comparisons.equalObjects(object, com) ? this : new BlockPosition(block, com, index);
	}
	
	@Override
	public String toString() {
		return block.getName() + " -> " + object + " (" + index + " ms)";
	}
	
}
