/*
 * Keeps the last known state of one channel: address, decoder, speed, direction and function mask,
 * plus an idle counter. Callers can use isChanged to compare incoming values with the stored ones
 * before calling update. update stores the values and starts or resets the idle counter, which
 * tickTimeout then advances. clear returns the slot to its empty state with the counter stopped.
 */
package app.protocol.fcc;

import app.layout.model2.Direction;
import loco.protocol.Address;
import app.collect.immutable.ByteCodec;

public class SlotState {
    private int address;
    private Address decoder;
    private int speed;
    private Direction direction;
    private long functionMask;
    private int idleCount;
    private final int channel;


    public SlotState(int channel) {
        this.channel = channel;
    }


    /**
     * A counter of 0 means the slot is active or cleared, so no timeout runs. Otherwise the
     * counter grows by one per tick. Example: timeout 3, idle update sets it to 1, then ticks give
     * 2, 3, 4 and only the third returns true.
     */
    public boolean tickTimeout(int timeout) {
        if (idleCount == 0) {
            return false;
        }

        return ++idleCount > timeout;
    }


    public void clear() {
        this.address = 0;
        this.decoder = null;
        this.speed = 0;
        this.direction = Direction.NONE;
        this.functionMask = 0;
        this.idleCount = 0;
    }


    public void update(int address, Address decoder, int speed, Direction direction, long functionMask) {
        this.address = address;
        this.decoder = decoder;
        this.speed = speed;
        this.direction = direction;
        this.functionMask = functionMask;
        // Moving or having any function on counts as activity; a stopped slot with no functions
        // starts the timer only if it is not already running, so repeated idle updates do not
        // restart the count.
        if (speed > 0 || functionMask != 0) {
            this.idleCount = 0; //Reset inactivity counter.
        } else if (idleCount == 0) {
            idleCount++; //Start idle timer.
        }
    }


    public int getAddress() {
        return address;
    }


    public int getChannel() {
        return channel;
    }


    public Address getDecoder() {
        return decoder;
    }


    public Direction getDirection() {
        return direction;
    }


    public long getFunctionMask() {
        return functionMask;
    }


    public int getSpeed() {
        return speed;
    }


    /**
     * The decoder is compared by reference, so an equal but distinct Address object counts as a
     * change.
     */
    public boolean isChanged(int address, Address decoder, int speed, Direction direction, long functionMask) {
        return this.address != address ||
                this.decoder != decoder ||
                this.speed != speed ||
                this.direction != direction ||
                this.functionMask != functionMask;
    }


    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder(96);
        s.append("Channel: ").append(getChannel());
        s.append(", address=").append(getAddress());
        s.append(", decoder=").append(getDecoder());
        s.append(", speed=").append(getSpeed());
        s.append(", direction=").append(getDirection());
        s.append(", functionMask=");
        ByteCodec.appendBinary(s, getFunctionMask(), 32 + 1);
        return s.toString();
    }
}
